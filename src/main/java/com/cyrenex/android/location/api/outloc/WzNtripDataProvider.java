/*
 * Same two-method contract as NtripDataProvider: supplies a Track and an Ntrip setting.
 */
package com.cyrenex.android.location.api.outloc;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.qx.wz.ntrip.WzNtripSetting;

public interface WzNtripDataProvider {
    Track getTrack();
    WzNtripSetting getWzNtripSetting();
}
