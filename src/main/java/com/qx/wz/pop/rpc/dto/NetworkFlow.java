/*
 * A bean for one upload record and the element type that ShadowService.uploadNetworkFlows takes.
 * It is filled either by the seven-argument constructor, in the order appKey, deviceId, trackId,
 * createTime, flowType, flowSize, extras, or created empty and filled through setters.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * 一个设备在一条轨迹上某类流量的累计值
 */
public class NetworkFlow {

    /**
     * appKey and deviceId are not in the local flow table, which stores only track id, type and
     * size, so they must be supplied when the record is built.
     */
    private String appKey;
    private String deviceId;
    private long trackId;       //轨迹id
    private long createTime;    //统计时间，毫秒
    private String flowType;    //流量类型，NetworkFlowType的名称
    /**
     * A total such as the one WzDBHelper.countFlowSize returns for one track and type.
     */
    private long flowSize;      //流量，字节
    private String extras;      //附加信息

    /**
     * Lets the object be created empty and filled by setters.
     */
    public NetworkFlow() {
    }

    public NetworkFlow(String appKey, String deviceId, long trackId, long createTime, String flowType,
                       long flowSize, String extras) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.trackId = trackId;
        this.createTime = createTime;
        this.flowType = flowType;
        this.flowSize = flowSize;
        this.extras = extras;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public long getFlowSize() {
        return flowSize;
    }

    public void setFlowSize(long flowSize) {
        this.flowSize = flowSize;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
