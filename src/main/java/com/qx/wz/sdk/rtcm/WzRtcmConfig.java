/*
 * Holds RTCM service settings as plain mutable fields: four intervals in milliseconds and four
 * upload switches, all of which start enabled.
 */
package com.qx.wz.sdk.rtcm;

public class WzRtcmConfig {

    /**
     * 5 * 60 * 1000 ms is 300000 ms, or five minutes; the three upload intervals share this
     * default.
     */
    private long waypointSendTime = 5 * 60 * 1000;
    private long cloudLogSendTime = 5 * 60 * 1000;
    private long networkFlowSendTime = 5 * 60 * 1000;

    //一般5s触发一次
    private long sendGGASendTime = 5 * 1000;

    /**
     * Each upload kind defaults to on and can be switched off on its own through its setter.
     */
    private boolean isUploadWaypoint = true;
    private boolean isUploadCloudLog = true;
    private boolean isUploadNetworkFlow = true;
    private boolean isUploadWarning = true;

    public long getWaypointSendTime() {
        return waypointSendTime;
    }

    /**
     * Setters store the value as given, and no check rejects zero or negative intervals.
     */
    public void setWaypointSendTime(long waypointSendTime) {
        this.waypointSendTime = waypointSendTime;
    }

    public long getCloudLogSendTime() {
        return cloudLogSendTime;
    }

    public void setCloudLogSendTime(long cloudLogSendTime) {
        this.cloudLogSendTime = cloudLogSendTime;
    }

    public long getNetworkFlowSendTime() {
        return networkFlowSendTime;
    }

    public void setNetworkFlowSendTime(long networkFlowSendTime) {
        this.networkFlowSendTime = networkFlowSendTime;
    }

    /**
     * Defaults to 5000 ms, which matches the field's note of about one trigger every five seconds.
     */
    public long getSendGGASendTime() {
        return sendGGASendTime;
    }

    public void setSendGGASendTime(long sendGGASendTime) {
        this.sendGGASendTime = sendGGASendTime;
    }

    public boolean isUploadWaypoint() {
        return isUploadWaypoint;
    }

    public void setIsUploadWaypoint(boolean isUploadWaypoint) {
        this.isUploadWaypoint = isUploadWaypoint;
    }

    public boolean isUploadCloudLog() {
        return isUploadCloudLog;
    }

    public void setIsUploadCloudLog(boolean isUploadCloudLog) {
        this.isUploadCloudLog = isUploadCloudLog;
    }

    public boolean isUploadNetworkFlow() {
        return isUploadNetworkFlow;
    }

    public void setIsUploadNetworkFlow(boolean isUploadNetworkFlow) {
        this.isUploadNetworkFlow = isUploadNetworkFlow;
    }

    /**
     * isUploadWarning has no matching interval field, unlike the other three upload switches.
     */
    public boolean isUploadWarning() {
        return isUploadWarning;
    }

    public void setIsUploadWarning(boolean isUploadWarning) {
        this.isUploadWarning = isUploadWarning;
    }
}
