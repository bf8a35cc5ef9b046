/*
 * Shared SDK constants: the build type, which is set to the system-app variant, the log tag, and
 * three labels for warnings, errors and crashes.
 */
package com.qx.wz.sdk;

public class SdkPublic {
    private static final int RTCMSDK = 10000;
    private static final int RTCMSDKSYSTEMAPP = 10001;
    public static final int SDKTYPE = RTCMSDKSYSTEMAPP;
    public static final String LOGTAG = "rtcmSystemApp";
    public static final String ANDROID_WARNING = "android_warning";
    public static final String ANDROID_ERROR = "android_error";
    public static final String ANDROID_CRASH = "android_crash";

    private static final String RTCMSDKSYSTEMAPPTAG = "rtcmSystemApp";
}
