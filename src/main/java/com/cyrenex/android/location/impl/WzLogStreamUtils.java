/*
 * Opens append-mode log files on external storage under BDJL/location, one file per day for each
 * kind, named with the yyyyMMdd date followed by the kind as the extension. Each public method
 * only picks the extension. All return null when the switcher turns log saving off or when
 * creating the file fails, so callers must handle null and close the streams they receive.
 */
package com.cyrenex.android.location.impl;

import android.os.Environment;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.net.WzSdkSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WzLogStreamUtils {
    private static final String TAG = "WzLogStreamUtils";

    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd");

    private static OutputStream createLogStream(String postfix) {
        if (!WzSdkSwitcher.getInstance().isLogSave()) {
            return null;
        }
        try {
            File root = Environment.getExternalStorageDirectory();
            File logDir = new File(root.getAbsolutePath() + "/BDJL/location/");
            // The results of mkdirs and createNewFile are not checked. If either fails, opening
            // the stream throws, and the catch returns null.
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(
                    logDir.getAbsolutePath() + "/" + mSimpleDateFormat.format(new Date()) + "." + postfix);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // Opening in append mode lets repeated calls on the same day add to the same file
            // instead of overwriting it.
            return new FileOutputStream(logFile, true);
        } catch (Exception ex) {
            PopEventBus.debug("Failed to create log file", ex);
        }
        return null;
    }

    public static OutputStream createObserveLogStream() {
        return createLogStream("observe");
    }

    public static OutputStream createObserveSizeLogStream() {
        return createLogStream("observe_size");
    }

    public static OutputStream createNtripLogStream() {
        return createLogStream("ntrip");
    }

    public static OutputStream createNtripSizeLogStream() {
        return createLogStream("ntrip_size");
    }

    public static OutputStream createNmeaLogStream() {
        return createLogStream("nmea");
    }

    public static OutputStream createNmeaAccuracyLogStream() {
        return createLogStream("NmeaAccuracy");
    }

    /**
     * This method and the deprecated one below share the ntrip_heart_beat extension, so on any
     * given day both write into the same file.
     */
    public static OutputStream createMagicBoxHeartBeatLogStream() {
        return createLogStream("ntrip_heart_beat");
    }

    @Deprecated
    public static OutputStream createNtripHeartBeatLogStream() {
        return createLogStream("ntrip_heart_beat");
    }

    public static OutputStream createSdkLogStream() {
        return createLogStream("sdk_debug");
    }
}
