/*
 * A bean for one log entry sent through AppService.addAppLogInfo. Every field starts at its
 * default, 0 for logTime and null for the strings, and is filled only through its setter. Nothing
 * here checks formats or required fields.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * 上传给服务器的一条SDK日志
 */
public class SdkLogInfo {

    /**
     * A 14-digit yyyyMMddHHmmss number needs a long, because it exceeds the int maximum of
     * 2147483647.
     */
    private long logTime;               //日志时间，yyyyMMddHHmmss
    private String deviceId;
    private String appKey;
    private String appPackName;
    private String appVersion;
    private String deviceSystemVersion;
    private String deviceType;
    /**
     * logType, logContent and extra are free text, stored as given.
     */
    private String logType;
    private String logContent;
    private String extra;

    /**
     * Fields stay at their defaults until the setters run.
     */
    public SdkLogInfo() {
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppPackName() {
        return appPackName;
    }

    public void setAppPackName(String appPackName) {
        this.appPackName = appPackName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceSystemVersion() {
        return deviceSystemVersion;
    }

    public void setDeviceSystemVersion(String deviceSystemVersion) {
        this.deviceSystemVersion = deviceSystemVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
