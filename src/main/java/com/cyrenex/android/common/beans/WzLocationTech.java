/*
 * Location techs with fixed ids 0 to 5; getId returns the stored number rather than ordinal(), so
 * reordering the constants keeps their ids.
 */
package com.cyrenex.android.common.beans;

/**
 * 定位方式. The id is what WzOutLocation carries as its tech.
 */
public enum WzLocationTech {
    GNSS(0),
    CHIP_DIFF(1),
    RTK(2),
    RANDOM(3),
    SDK_DIFF(4),
    WALKINERTIAL(5);

    private final int mId;

    WzLocationTech(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
