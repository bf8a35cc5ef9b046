/*
 * Four upload calls: one for a track, and one each for a list of cloud logs, waypoints or network
 * flows. Each call is answered by an untyped Result.
 */
package com.qx.wz.pop.rpc.apiService;

import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.result.Result;

import java.util.List;

/**
 * POP接口：设备的轨迹、日志、路点和流量的上传。由POPClient.getProxy代理，参数名即请求的字段名。
 */
public interface ShadowService {

    Result uploadTrack(Track track);

    Result uploadCloudLogs(List<CloudLog> cloudLogs);

    Result uploadWaypoints(List<Waypoint> waypoints);

    Result uploadNetworkFlows(List<NetworkFlow> networkFlows);
}
