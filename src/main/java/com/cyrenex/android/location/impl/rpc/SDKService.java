/*
 * POP service for the SDK's server side: create the NTRIP user, check the version, then create a
 * track and upload its waypoints, cloud logs and network flow in batches. A null result means the
 * request failed.
 */
package com.cyrenex.android.location.impl.rpc;

import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.UserInfoResult;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.qx.wz.pop.rpc.result.Result;

/**
 * POP接口：NTRIP用户、版本检查、轨迹及其路点、日志和流量的上传。由POPClient.getProxy代理，
 * 参数名即请求的字段名。
 */
public interface SDKService {

    /**
     * 创建NTRIP用户
     */
    UserInfoResult createUser(long wzUserId, long wzAppId, int ntripUserType, String btAddr);

    /**
     * 检查SDK版本，并取得云端服务器参数
     */
    VersionResult checkVersion(String sdkVersion);

    /**
     * 创建轨迹，返回带有轨迹id的Track
     */
    TrackResult createTrack(String appKey, long ntripUserId, Track track);

    /**
     * trackId is the id of a track made by createTrack; the whole array goes out as one request
     * field.
     */
    Result addWaypoints(String appKey, long ntripUserId, long trackId, Waypoint[] waypoints);

    /**
     * Cloud logs for one track and user, sent as one batch.
     */
    Result addCloudLog(String appKey, long ntripUserId, long trackId, CloudLog[] cloudLogs);

    /**
     * Network flow records for one track and user, sent as one batch.
     */
    Result addNetworkFlow(String appKey, long ntripUserId, long trackId, NetworkFlow[] networkFlows);
}
