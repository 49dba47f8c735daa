/*
 * Shows an update prompt that cannot be cancelled. Its single download button starts
 * MyDownloadTask with the APK URL from the version JSON.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Utils.MyDownloadTask;

class UpdateDialog {

    static void show(final Context context, String updateMessage, final String apkUrl) {
        // Nothing is shown unless the context is an Activity that is not finishing, because a
        // dialog needs a live window. In that case getIduDevice is not reached either.
        if (isContextValid(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.android_auto_update_dialog_title)
                    .setMessage(updateMessage)
                    .setPositiveButton(
                            R.string.android_auto_update_dialog_btn_download,
                            (dialog, which) -> goToDownload(context, apkUrl))
                    .setCancelable(false)
                    .show();
        }
    }

    private static boolean isContextValid(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /**
     * The URL is set before execute so the task downloads that APK.
     */
    private static void goToDownload(Context context, String apkUrl) {
        MyDownloadTask downloadTask = new MyDownloadTask(context);
        downloadTask.setUrlApk(apkUrl);
        downloadTask.execute(context);

    }


}
