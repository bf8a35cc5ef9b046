/*
 * Holds one eagerly created instance whose log-save flag starts false. The flag is volatile, so a
 * value set on one thread is seen by readers on others.
 */
package com.cyrenex.android.net;

/**
 * Process-wide SDK switches. Log saving is off until turned on.
 */
public class WzSdkSwitcher {
    private static final WzSdkSwitcher sInstance = new WzSdkSwitcher();

    private volatile boolean mLogSave;

    private WzSdkSwitcher() {
    }

    public static WzSdkSwitcher getInstance() {
        return sInstance;
    }

    public boolean isLogSave() {
        return mLogSave;
    }

    public void setLogSave(boolean logSave) {
        mLogSave = logSave;
    }
}
