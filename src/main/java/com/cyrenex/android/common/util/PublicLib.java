/*
 * Static helpers that read the app's version and package name and the phone's number and device
 * id, plus a random-number helper. Failures in the version and phone lookups are caught, logged
 * through Ulog and turned into 0 or an empty string, so those lookups never throw to callers.
 */
package com.cyrenex.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.Random;

/**
 * App and phone facts sent with a track. A value the system does not give (no package info, no
 * phone permission) comes back empty.
 */
public class PublicLib {
    private static final String TAG = "PublicLib";

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionCode falls back to 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getPhoneNum(Context context) {
        try {
            // Any exception here, such as a missing phone permission or no telephony service, is
            // caught below and gives an empty string.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            Ulog.e(TAG, "getPhoneNum", e);
            return "";
        }
    }

    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Ulog.e(TAG, "getIMEI", e);
            return "";
        }
    }

    /**
     * 生成[min, max)之间的随机数
     */
    public static double showRandomNumber(double min, double max, Random random) {
        // nextDouble lies in [0, 1), so the result lies in [min, max); for example min 2, max 5
        // and a draw of 0.5 give 2 + 3 * 0.5 = 3.5.
        return min + (max - min) * random.nextDouble();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Ulog.e(TAG, "getPackageInfo", e);
            return null;
        }
    }
}
