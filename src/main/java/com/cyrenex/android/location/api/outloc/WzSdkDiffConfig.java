/*
 * Configuration for an SDK-differential box over Bluetooth. Alongside the base SDK config, it
 * holds the device address, an Ntrip setting and a WzSdkDiffSetting. The single constructor sets
 * the technique to SDK_DIFF and the category to SDK_DIFF_BOX. The getters return the stored
 * references unchanged, with no trimming or null checks.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.common.beans.WzDeviceCategory;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.qx.wz.ntrip.WzNtripSetting;

public class WzSdkDiffConfig extends WzSdkConfig {
    //BT device address
    private String mBtAddr;
    private WzNtripSetting mWzNtripSetting;
    /**
     * Set only in the constructor; no setter exists, unlike the Ntrip setting in WzChipDiffConfig.
     */
    private WzSdkDiffSetting mWzSdkDiffSetting;

    public WzSdkDiffConfig(String appKey, String appSecret, String appUser,
                           String btAddr, WzNtripSetting wzNtripSetting, WzSdkDiffSetting wzSdkDiffSetting) {
        super(appKey, appSecret, appUser);
        mLocationTech = WzLocationTech.SDK_DIFF;
        mBtAddr = btAddr;
        mWzNtripSetting = wzNtripSetting;
        mWzDeviceCategory = WzDeviceCategory.SDK_DIFF_BOX;
        mWzSdkDiffSetting = wzSdkDiffSetting;
    }

    public String getBtAddr() {
        return mBtAddr;
    }

    public WzNtripSetting getWzNtripSetting() {
        return mWzNtripSetting;
    }

    public WzSdkDiffSetting getWzSdkDiffSetting() {
        return mWzSdkDiffSetting;
    }
}
