/*
 * Data holder for one track: the app key and user, device id, SDK type and version, OS and phone
 * details, an extras string and a creation time, keyed by trackId. The many-argument constructor
 * fills everything except the NTRIP user id, which has to be set afterwards through its accessor.
 */
package com.alibaba.pop.client.service.sdk.core;

import java.util.Date;

/**
 * 轨迹：一次SDK运行的设备、应用与系统信息
 */
public class Track {

    private long trackId;       //轨迹id
    private long ntripUserId;   //ntrip用户id
    private String appKey;
    private String appUser;
    private String deviceId;
    private Date createTime;    //创建时间
    private String sdkType;
    private String sdkVersion;
    private String osType;      //系统类型
    private String osVersion;   //系统版本
    private String phoneType;   //手机型号
    private String extras;      //附加信息，AppInfo的JSON

    /**
     * All fields stay 0 or null until set; createTime is null here, unlike in the other
     * constructor, which always builds a Date.
     */
    public Track() {
    }

    /**
     * createTime is in milliseconds; the NTRIP user id is left 0.
     */
    public Track(String appKey, String deviceId, long trackId, long createTime, String sdkType, String sdkVersion,
                 String osType, String osVersion, String phoneType, String appUser, String extras) {
        // Arguments are not in field order: appUser comes tenth, after phoneType, and most
        // arguments are Strings, so a swapped pair still compiles and silently lands in the wrong
        // field.
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.trackId = trackId;
        // Wraps the millisecond count in a Date, so a value of 1000 becomes one second after the
        // epoch.
        this.createTime = new Date(createTime);
        this.sdkType = sdkType;
        this.sdkVersion = sdkVersion;
        this.osType = osType;
        this.osVersion = osVersion;
        this.phoneType = phoneType;
        this.appUser = appUser;
        this.extras = extras;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    /**
     * These accessors read and write ntripUserId under the names getNtipUserId and setNtipUserId;
     * anything reaching the field through accessors has to use these names.
     */
    public long getNtipUserId() {
        return ntripUserId;
    }

    public void setNtipUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppUser() {
        return appUser;
    }

    public void setAppUser(String appUser) {
        this.appUser = appUser;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
