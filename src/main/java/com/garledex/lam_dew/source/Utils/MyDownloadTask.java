/*
 * Downloads the APK at the URL given through setUrlApk to a fixed file in the app's private files,
 * off the main thread. onPostExecute then passes the file to ApkUtils.installApk on the main
 * thread. setUrlApk must be called before execute, and any failure ends with no install.
 */
package com.garledex.lam_dew.source.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garledex.lam_dew.source.checkUpdate.ApkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update's APK into the app's files and hands it to the installer.
 */
public class MyDownloadTask extends AsyncTask<Context, Void, File> {
    private final Context context;
    /**
     * If this is still null when the task runs, doInBackground returns null and nothing is
     * installed.
     */
    private String urlApk;

    public MyDownloadTask(Context context) {
        this.context = context;
    }

    public void setUrlApk(String urlApk) {
        this.urlApk = urlApk;
    }

    @Override
    protected File doInBackground(Context... contexts) {
        if (urlApk == null) {
            return null;
        }
        // The name is fixed, so each download overwrites the previous file. The Context arguments
        // given to execute are ignored, and the constructor's context is used instead.
        File apk = new File(context.getFilesDir(), "update.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlApk).openConnection();
            // getInputStream throws on a 4xx or 5xx status, which lands in the catch and gives
            // null. Both streams close before the file is returned.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                // The file is copied in 10 KB chunks until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[10 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return apk;
        } catch (Exception e) {
            Log.e("UpdateChecker", "download error: " + e);
            // Returning null tells onPostExecute to skip the install.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk != null) {
            ApkUtils.installApk(context, apk);
        }
    }
}
