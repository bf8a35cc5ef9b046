/*
 * Read-only view of the state the uploaders need: server settings, the current track and the NTRIP
 * user.
 */
package com.cyrenex.android.location.api.outloc;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.vo.UserInfo;
import com.qx.wz.pop.rpc.dto.ServerConfig;

/**
 * Hands the uploaders the server settings, the track and the NTRIP user known so far.
 */
public interface WzSdkDataProvider {
    /**
     * Each getter may return what has been learned so far.
     */
    ServerConfig getServerConfig();

    Track getTrack();

    UserInfo getUserInfo();
}
