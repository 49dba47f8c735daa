/*
 * Reads facts about the app's own installed package: its version name and code, and whether the
 * build is debuggable. When the package lookup fails, the version getters fall back to "" and 0
 * instead of throwing.
 */
package com.garledex.lam_dew.source.checkUpdate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // This reads the int versionCode field of PackageInfo. It is 0 only when the lookup
        // failed.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * A development build is a debuggable one.
     */
    public static boolean isVersionDev(Context context) {
        // FLAG_DEBUGGABLE is a single bit in the flags, so the mask isolates it. Any non-zero
        // result means the build is marked debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Looking up the app's own package name rarely fails. If it does, the exception is
            // printed and null is returned, and the callers above turn that null into their
            // defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
