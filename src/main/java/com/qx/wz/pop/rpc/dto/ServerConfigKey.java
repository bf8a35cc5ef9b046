/*
 * Carries the three values, device id, app key and SDK type, that select a server configuration.
 * The bean can be built in one call or built empty and filled through its setters, so any field
 * left unset stays null.
 */
package com.qx.wz.pop.rpc.dto;

/**
 * 获取服务器配置的条件
 */
public class ServerConfigKey {

    private String deviceId;
    private String appKey;
    private String sdkType;

    public ServerConfigKey() {
    }

    public ServerConfigKey(String deviceId, String appKey, String sdkType) {
        this.deviceId = deviceId;
        this.appKey = appKey;
        this.sdkType = sdkType;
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

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }
}
