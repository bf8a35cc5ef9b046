/*
 * Carries server-side upload settings as public mutable fields: four send intervals kept as
 * strings, four switches for which data kinds to upload, and two thresholds for location
 * reporting. Nothing here parses, defaults or validates the values.
 */
package com.alibaba.pop.client.service.sdk.core;

public class RtcmServerConfig {
    public String waypointSendTime;     //路点发送的间隔时间
    public String cloudLogSendTime;     //日志发送的间隔时间
    public String networkFlowSendTime;  //心跳发送的间隔时间
    public String sendGGASendTime;      //定位信号发送的间隔时间

    public boolean isUploadWaypoint;    //是否上传路点
    public boolean isUploadCloudLog;    //是否上传日志
    public boolean isUploadNetworkFlow; //是否上传心跳
    public boolean isUploadWarning;     //是否上传警告

    public long locationUploadMinTime;    //手机定位信号上报最小间隔
    public float locationUploadMinDistance;//位置上报最小距离阈值

    @Override
    public String toString() {
        // Renders every field as name='value', quoting booleans and numbers too, so the output
        // suits logging rather than parsing back; a null interval prints as null.
        return "RtcmServerConfig{" +
                "waypointSendTime=\'" + waypointSendTime + '\'' +
                ", cloudLogSendTime=\'" + cloudLogSendTime + '\'' +
                ", networkFlowSendTime=\'" + networkFlowSendTime + '\'' +
                ", sendGGASendTime=\'" + sendGGASendTime + '\'' +
                ", isUploadWaypoint=\'" + isUploadWaypoint + '\'' +
                ", isUploadCloudLog=\'" + isUploadCloudLog + '\'' +
                ", isUploadNetworkFlow=\'" + isUploadNetworkFlow + '\'' +
                ", isUploadWarning=\'" + isUploadWarning + '\'' +
                ", locationUploadMinTime=\'" + locationUploadMinTime + '\'' +
                ", locationUploadMinDistance=\'" + locationUploadMinDistance + '\'' +
                '}';
    }
}
