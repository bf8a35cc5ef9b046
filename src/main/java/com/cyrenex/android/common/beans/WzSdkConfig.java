/*
 * Holds the app key, secret and user together with the location tech, device category, device name
 * and two switches. Tech and category are protected fields with getters only, so only subclasses
 * change them.
 */
package com.cyrenex.android.common.beans;

import android.os.Build;

/**
 * SDK配置基类. Subclasses set the location tech and device category; a subclass that sets no
 * category stays a PHONE.
 */
public class WzSdkConfig {
    private String mAppKey;
    private String mAppSecret;
    private String mAppUser;

    protected WzLocationTech mLocationTech = WzLocationTech.GNSS;
    protected WzDeviceCategory mWzDeviceCategory = WzDeviceCategory.PHONE;

    // 设备名称，默认为手机型号
    private String mDeviceName = Build.MODEL;
    // 是否允许通过控制监听关闭SDK
    private Boolean mEnableSdkClose = false;
    // 是否把位置发布到系统的模拟位置
    private boolean mEnableMockLocation = false;

    /**
     * Stores the three credentials as given, without null or empty checks; the other fields keep
     * their defaults until changed.
     */
    public WzSdkConfig(String appKey, String appSecret, String appUser) {
        mAppKey = appKey;
        mAppSecret = appSecret;
        mAppUser = appUser;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getAppUser() {
        return mAppUser;
    }

    public WzLocationTech getLocationTech() {
        return mLocationTech;
    }

    public WzDeviceCategory getWzDeviceCategory() {
        return mWzDeviceCategory;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Replaces the Build.MODEL default taken when the config was created.
     */
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public Boolean getEnableSdkClose() {
        return mEnableSdkClose;
    }

    /**
     * The switch is a boxed Boolean, so null can be stored and is returned by getEnableSdkClose as
     * is.
     */
    public void setEnableSdkClose(Boolean enableSdkClose) {
        mEnableSdkClose = enableSdkClose;
    }

    public boolean isEnableMockLocation() {
        return mEnableMockLocation;
    }

    public void setEnableMockLocation(boolean enableMockLocation) {
        mEnableMockLocation = enableMockLocation;
    }
}
