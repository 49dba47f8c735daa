/*
 * Starts the update check with showProgressDialog true, so outcomes with no update continue to
 * Login.getIduDevice. A null context only logs.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.content.Context;
import android.util.Log;

public class UpdateChecker {
    public static void checkForDialog(Context context) {
        if (context != null) {
            CheckUpdateTask checkUpdateTask = new CheckUpdateTask(context, 1, true);
            checkUpdateTask.execute();
        } else {
            Log.e("UpdateChecker", "The arg context is null");
        }
    }


}
