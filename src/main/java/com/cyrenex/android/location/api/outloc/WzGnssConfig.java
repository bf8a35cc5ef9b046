/*
 * SDK configuration for positioning with the phone's own GNSS: sets the inherited technique to
 * GNSS and the device category to PHONE.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.common.beans.WzDeviceCategory;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzSdkConfig;

public class WzGnssConfig extends WzSdkConfig {

    public WzGnssConfig(String appKey, String appSecret, String appUser) {
        super(appKey, appSecret, appUser);
        mLocationTech = WzLocationTech.GNSS;
        mWzDeviceCategory = WzDeviceCategory.PHONE;
    }
}
