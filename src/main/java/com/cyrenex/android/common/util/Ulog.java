/*
 * Forwards debug, info and error messages to android.util.Log under the caller's tag; only the
 * message passes through String.valueOf, and the tag goes on unchanged.
 */
package com.cyrenex.android.common.util;

import android.util.Log;

/**
 * Logcat wrapper. A null message is logged as "null" instead of failing.
 */
public class Ulog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * The throwable goes to Log.e as it is, so its stack trace is logged after the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
