/*
 * Static helpers that read the application info, the package info and the Build fields.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about this device and the app's own package.
 */
public class NcDeviceUtils {

    private static final String TAG = NcDeviceUtils.class.getSimpleName();

    private NcDeviceUtils() {
    }

    public static boolean isDebugMode(Context context) {
        // A null context gives false instead of throwing; true only when the FLAG_DEBUGGABLE bit
        // is set in the app's flags.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getTargetSdkVersion(Context context) {
        // Unlike isDebugMode, a null context throws here.
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static String getAppVersionName(Context context) {
        try {
            // Looks up the app's own package; if the lookup fails, the catch logs the exception
            // and returns null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "getAppVersionName", e);
            return null;
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
