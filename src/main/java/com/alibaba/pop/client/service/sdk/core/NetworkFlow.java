/*
 * Holds one network-traffic record: a user id, a category, a flow amount, a track id and a
 * creation time. All five values are set at construction, and each can be replaced through its
 * setter. The class does no checks and has no behavior beyond storing and returning these values.
 */
package com.alibaba.pop.client.service.sdk.core;

import java.util.Date;

public class NetworkFlow {

    private long ntripUserId;//ntrip用户id

    private String category;//分类

    private long flowSize;//流量

    private long trackId;//车辆id

    private Date createTime;//创建时间

    /**
     * There is no no-argument form, so every instance starts with all five values. createTime is
     * kept as the given Date reference and may be null.
     */
    public NetworkFlow(long ntripUserId, String category, long flowSize, long trackId, Date createTime) {
        this.ntripUserId = ntripUserId;
        this.category = category;
        this.flowSize = flowSize;
        this.trackId = trackId;
        this.createTime = createTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getFlowSize() {
        return flowSize;
    }

    public void setFlowSize(long flowSize) {
        this.flowSize = flowSize;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }
}
