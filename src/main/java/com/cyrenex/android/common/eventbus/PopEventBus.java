/*
 * Lazily created singleton bus, separate from EventBus.getDefault, plus static debug methods. They
 * log to logcat through Ulog and then hand the line to saveLog. While log saving is switched on,
 * saveLog writes the line with a timestamp to a stream from WzLogStreamUtils.
 */
package com.cyrenex.android.common.eventbus;

import android.util.Log;

import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.cyrenex.android.net.WzSdkSwitcher;

import org.greenrobot.eventbus.EventBus;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The SDK's own event bus, and its debug log: debug lines go to logcat and, while log saving is
 * on, are appended to the day's sdk_debug file.
 */
public class PopEventBus extends EventBus {
    private static final String TAG = "PopEventBus";

    /**
     * volatile makes the double-checked locking in getDefault publish a fully built instance to
     * other threads.
     */
    private static volatile PopEventBus sInstance;

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized saveLog, which
     * serialises access.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // Set while a line is being written, so a failure inside the writing does not write again.
    private static boolean sWriting;

    public static PopEventBus getDefault() {
        if (sInstance == null) {
            synchronized (PopEventBus.class) {
                if (sInstance == null) {
                    sInstance = new PopEventBus();
                }
            }
        }
        return sInstance;
    }

    public static void debug(String msg) {
        Ulog.d(TAG, msg);
        saveLog(msg);
    }

    public static void debug(Throwable throwable) {
        debug(null, throwable);
    }

    public static void debug(String msg, Throwable throwable) {
        Ulog.e(TAG, msg, throwable);
        // With a null message only the stack trace is saved; otherwise the message comes first,
        // then a newline and the trace.
        saveLog((msg == null ? "" : msg + "\n") + Log.getStackTraceString(throwable));
    }

    private static synchronized void saveLog(String msg) {
        if (sWriting || !WzSdkSwitcher.getInstance().isLogSave()) {
            return;
        }
        sWriting = true;
        OutputStream os = null;
        try {
            // A fresh stream is opened for each line and closed in finally, so no stream is held
            // between calls; a null stream skips the write.
            os = WzLogStreamUtils.createSdkLogStream();
            if (os != null) {
                os.write((sDateFormat.format(new Date()) + " " + msg + "\n").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Ulog.e(TAG, "write sdk log failed", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            sWriting = false;
        }
    }
}
