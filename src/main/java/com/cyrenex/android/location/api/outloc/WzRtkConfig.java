/*
 * Configuration for an RTK device reached over Bluetooth: stores its address and sets both the
 * technique and the device category to RTK.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.common.beans.WzDeviceCategory;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzSdkConfig;

public class WzRtkConfig extends WzSdkConfig {
    //BT device address
    private String mBtAddr;

    public WzRtkConfig(String appKey, String appSecret, String appUser, String btAddr) {
        super(appKey, appSecret, appUser);
        mLocationTech = WzLocationTech.RTK;
        mBtAddr = btAddr;
        mWzDeviceCategory = WzDeviceCategory.RTK;
    }

    /**
     * Returns the address exactly as given, without the trimming WzChipDiffConfig applies.
     */
    public String getBtAddr() {
        return mBtAddr;
    }

}
