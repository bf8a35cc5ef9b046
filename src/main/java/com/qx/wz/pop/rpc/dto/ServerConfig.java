/*
 * Data holder for server-supplied upload and logging settings, parsed from JSON by
 * ServerConfigService or built empty when no configuration string arrives. Fields pair an upload
 * switch with intervals in seconds and minimum distances in metres for quick and slow location
 * upload, plus log upload settings. Two fields start non-zero: userSetGGATime at 5000 and
 * cloudLogUploadLevel at 2, and they keep those values unless set.
 */
package com.qx.wz.pop.rpc.dto;

public class ServerConfig extends BaseServerConfig {

    /**
     * Constants run ERROR, WARN, INFO, DEBUG; uploadLogLevel is null until it is set or passed to
     * the constructor.
     */
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG
    }

    // 是否需要上传位置
    private boolean needUploadLocation;
    // 高速率上传位置时间间隔, 秒(seconds)
    private long quickUploadLocationSecond;
    // 低速率上传位置时间间隔, 秒(seconds)
    private long slowUploadLocationSecond;
    // 上传位置时间间隔, 秒(seconds)
    private long uploadLocationSecond;
    // 是否需要上传日志
    private boolean needUploadLog;
    // 日志上传时间间隔，秒(seconds)
    private long uploadLogSecond;
    // 日志上传级别
    private LogLevel uploadLogLevel;
    // 高速率上传位置的最小变化距离，单位：米(m)
    private float quickUploadMinDistance;
    // 低速率上传位置的最小变化距离，单位：米(m)
    private float slowUploadMinDistance;

    // 自定义GGA发送时间，默认5000
    private long userSetGGATime = 5000;

    // GGA发送时间
    private long sendGGASendTime;

    // 云端日志上传级别
    private int cloudLogUploadLevel = 2;

    /**
     * Takes ten of the twelve fields, so sendGGASendTime stays 0 and cloudLogUploadLevel keeps its
     * default of 2.
     */
    public ServerConfig(boolean needUploadLocation, long quickUploadLocationSecond, long slowUploadLocationSecond, long uploadLocationSecond,
                        boolean needUploadLog, long uploadLogSecond, LogLevel uploadLogLevel, float quickUploadMinDistance, float slowUploadMinDistance, long userSetGGATime) {
        this.needUploadLocation = needUploadLocation;
        this.quickUploadLocationSecond = quickUploadLocationSecond;
        this.slowUploadLocationSecond = slowUploadLocationSecond;
        this.uploadLocationSecond = uploadLocationSecond;
        this.needUploadLog = needUploadLog;
        this.uploadLogSecond = uploadLogSecond;
        this.uploadLogLevel = uploadLogLevel;
        this.quickUploadMinDistance = quickUploadMinDistance;
        this.slowUploadMinDistance = slowUploadMinDistance;
        this.userSetGGATime = userSetGGATime;
    }

    /**
     * Leaves every field at its initializer, which is false, 0 or null except for userSetGGATime
     * 5000 and cloudLogUploadLevel 2. ServerConfigService returns such an object for an empty
     * configuration string.
     */
    public ServerConfig() {
    }

    public boolean isNeedUploadLocation() {
        return needUploadLocation;
    }

    public void setNeedUploadLocation(boolean needUploadLocation) {
        this.needUploadLocation = needUploadLocation;
    }

    /**
     * Seconds, like the slow and general intervals below.
     */
    public long getQuickUploadLocationSecond() {
        return quickUploadLocationSecond;
    }

    public void setQuickUploadLocationSecond(long quickUploadLocationSecond) {
        this.quickUploadLocationSecond = quickUploadLocationSecond;
    }

    public long getSlowUploadLocationSecond() {
        return slowUploadLocationSecond;
    }

    public void setSlowUploadLocationSecond(long slowUploadLocationSecond) {
        this.slowUploadLocationSecond = slowUploadLocationSecond;
    }

    /**
     * General interval in seconds, held apart from the quick and slow intervals; nothing here
     * relates the three.
     */
    public long getUploadLocationSecond() {
        return uploadLocationSecond;
    }

    public void setUploadLocationSecond(long uploadLocationSecond) {
        this.uploadLocationSecond = uploadLocationSecond;
    }

    /**
     * Switch for log upload; its interval and level are held separately in uploadLogSecond and
     * uploadLogLevel.
     */
    public boolean isNeedUploadLog() {
        return needUploadLog;
    }

    public void setNeedUploadLog(boolean needUploadLog) {
        this.needUploadLog = needUploadLog;
    }

    public long getUploadLogSecond() {
        return uploadLogSecond;
    }

    public void setUploadLogSecond(long uploadLogSecond) {
        this.uploadLogSecond = uploadLogSecond;
    }

    public LogLevel getUploadLogLevel() {
        return uploadLogLevel;
    }

    public void setUploadLogLevel(LogLevel uploadLogLevel) {
        this.uploadLogLevel = uploadLogLevel;
    }

    /**
     * Metres; the slow-rate counterpart is getSlowUploadMinDistance.
     */
    public float getQuickUploadMinDistance() {
        return quickUploadMinDistance;
    }

    public void setQuickUploadMinDistance(float quickUploadMinDistance) {
        this.quickUploadMinDistance = quickUploadMinDistance;
    }

    public float getSlowUploadMinDistance() {
        return slowUploadMinDistance;
    }

    public void setSlowUploadMinDistance(float slowUploadMinDistance) {
        this.slowUploadMinDistance = slowUploadMinDistance;
    }

    /**
     * Returns 5000 unless it was changed by the setter or the ten-argument constructor.
     */
    public long getUserSetGGATime() {
        return userSetGGATime;
    }

    public void setUserSetGGATime(long userSetGGATime) {
        this.userSetGGATime = userSetGGATime;
    }

    /**
     * Separate from userSetGGATime; starts at 0 and only the setter changes it.
     */
    public long getSendGGASendTime() {
        return sendGGASendTime;
    }

    public void setSendGGASendTime(long sendGGASendTime) {
        this.sendGGASendTime = sendGGASendTime;
    }

    /**
     * A plain int, not a LogLevel value, starting at 2.
     */
    public int getCloudLogUploadLevel() {
        return cloudLogUploadLevel;
    }

    public void setCloudLogUploadLevel(int cloudLogUploadLevel) {
        this.cloudLogUploadLevel = cloudLogUploadLevel;
    }

    @Override
    public String toString() {
        // Lists all twelve fields in declaration order.
        return "ServerConfig{" +
                "needUploadLocation=" + needUploadLocation +
                ", quickUploadLocationSecond=" + quickUploadLocationSecond +
                ", slowUploadLocationSecond=" + slowUploadLocationSecond +
                ", uploadLocationSecond=" + uploadLocationSecond +
                ", needUploadLog=" + needUploadLog +
                ", uploadLogSecond=" + uploadLogSecond +
                ", uploadLogLevel=" + uploadLogLevel +
                ", quickUploadMinDistance=" + quickUploadMinDistance +
                ", slowUploadMinDistance=" + slowUploadMinDistance +
                ", userSetGGATime=" + userSetGGATime +
                ", sendGGASendTime=" + sendGGASendTime +
                ", cloudLogUploadLevel = " + cloudLogUploadLevel +
                '}';
    }
}
