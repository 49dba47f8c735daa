/*
 * Builds and launches the system installer intent for a downloaded APK file. getApkInstallIntent
 * chooses how to hand over the file based on the platform level, and installApk starts the
 * resulting activity.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class ApkUtils {

    public static void installApk(Context context, File updateFile) {

        context.startActivity(getApkInstallIntent(context, updateFile));
    }

    public static Intent getApkInstallIntent(Context context, File updateFile) {
        Intent installIntent;
        // From API 24 on, file URIs passed to other apps are refused, so the code uses a
        // FileProvider content URI with a read grant. The file must lie in a path that the
        // provider with this authority exposes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".update.provider", updateFile);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setData(apkUri);
        } else {
            installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(getApkUri(updateFile), "application/vnd.android.package-archive");
        }
        return installIntent;
    }

    private static Uri getApkUri(File updateFile) {
        Uri uri;
        Log.d("UpdateChecker", updateFile.toString());
        try {
            // chmod 644 makes the file world-readable so the installer process can open it through
            // the file URI. The code does not wait for the process, and a failure to start it is
            // ignored.
            ProcessBuilder builder = new ProcessBuilder("chmod", "644", updateFile.toString());
            builder.start();
        } catch (IOException ignored) {

        }

        uri = Uri.fromFile(updateFile);
        Log.d("UpdateChecker", uri.toString());

        return uri;
    }
}
