/*
 * SDK configuration that only sets the inherited location technique to RANDOM and leaves the
 * device category as the base class sets it.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzSdkConfig;

public class WzRandomConfig extends WzSdkConfig {

    public WzRandomConfig(String appKey, String appSecret, String appUser) {
        super(appKey, appSecret, appUser);
        mLocationTech = WzLocationTech.RANDOM;
    }
}
