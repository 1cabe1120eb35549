package com.vellelin.binocular.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;

public class AppUtils {

    /**
     * The versionName of the apk at apkPath, null when it can't be read.
     */
    public static String GetApkInfo(Activity activity, String apkPath) {
        // Reads the apk file itself, not an installed package.
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.versionName;
    }
}
