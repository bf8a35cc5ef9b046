/*
 * Plain data holder for one cloud log entry: the NTRIP user and track it belongs to, a code, a
 * message, a count and a creation time. It does no counting of its own, so whoever merges entries
 * has to set count itself.
 */
package com.alibaba.pop.client.service.sdk.core;

import java.util.Date;

/**
 * 云端日志：同一轨迹上相同code和message的日志合并计数
 */
public class CloudLog {

    private long ntripUserId;   //ntrip用户id
    private String code;        //日志码
    private int count;          //次数
    private String message;     //日志内容
    private long trackId;       //轨迹id
    private Date createTime;    //创建时间

    /**
     * Leaves the ids and count at 0 and the other fields null until setters fill them.
     */
    public CloudLog() {
    }

    /**
     * Stores the given Date reference as is, so later changes made to that object show through
     * this entry.
     */
    public CloudLog(long ntripUserId, String code, int count, String message, long trackId, Date createTime) {
        this.ntripUserId = ntripUserId;
        this.code = code;
        this.count = count;
        this.message = message;
        this.trackId = trackId;
        this.createTime = createTime;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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
}
