/*
 * Reports whether a package is installed by asking PackageManager for its ApplicationInfo; a null
 * context, an empty name or an unknown package all give false.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * @Description: 判断应用有没有安装
 */
public final class PackageInstallChecker {

    public static boolean isInstalled(Context context, String packageName) {
        boolean result;

        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);

            result = (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
