/*
 * Starts MyDownloadTask, passing the Context both to its constructor and to execute. Unlike
 * UpdateDialog, getAPK sets no APK URL on the task.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.app.ProgressDialog;
import android.content.Context;

import com.garledex.lam_dew.source.Utils.MyDownloadTask;

public class Download {
    private static final String TAG = "DownloadService";
    private Context context;

    private static final int BUFFER_SIZE = 10 * 1024; // 10k
    private ProgressDialog dialog;


    public Download(Context context) {
        this.context = context;
    }

    public void getAPK() {
                MyDownloadTask downloadTask = new MyDownloadTask(context);
                downloadTask.execute(context);

    }


}
