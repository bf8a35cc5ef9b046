/*
 * Four device categories, each carrying a name string identical to its constant name and returned
 * by getName.
 */
package com.cyrenex.android.common.beans;

/**
 * 设备类别. The name is what a registered device carries as its category.
 */
public enum WzDeviceCategory {
    PHONE("PHONE"),
    CHIP_DIFF_BOX("CHIP_DIFF_BOX"),
    RTK("RTK"),
    SDK_DIFF_BOX("SDK_DIFF_BOX");

    private final String mName;

    WzDeviceCategory(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
