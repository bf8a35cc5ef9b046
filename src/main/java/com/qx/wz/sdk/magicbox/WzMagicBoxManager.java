/*
 * Contract for the SDK's location manager. It covers continuous or single location requests that
 * take a listener, a handler and control data; removing a listener; the last known location;
 * inertial initialisation from a location; access to the config and RTCM account; and close.
 */
package com.qx.wz.sdk.magicbox;

import android.location.Location;
import android.os.Handler;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;

import java.util.Map;

public interface WzMagicBoxManager {
    /**
     * 神盒定位
     */
    void requestLocationUpdates(long minTime, float minDistance, WzOutLocationListener listener,
            Handler handler, Map<String, String> controldata);
    
    /**
     * 神盒定位
     */
    void requestSingleUpdate(WzOutLocationListener listener, Handler handler, Map<String, String> controldata);
    
    void removeUpdates(WzOutLocationListener listener);
    
    WzOutLocation getLastKnownLocation();

    void initInertialForce(Location location);

    WzSdkConfig getWzSdkConfig();

    WzRtcmAccount getWzRtcmAccount();
    
    void close();
}
