/*
 * Contract for supplying a Track and an Ntrip setting to callers.
 */
package com.cyrenex.android.location.api.outloc;

import com.qx.wz.ntrip.WzNtripSetting;
import com.alibaba.pop.client.service.sdk.core.Track;

public interface NtripDataProvider {
    Track getTrack();
    WzNtripSetting getWzNtripSetting();
}
