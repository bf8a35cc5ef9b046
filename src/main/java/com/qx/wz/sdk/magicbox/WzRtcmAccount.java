/*
 * Holds the NTRIP credentials and device identity returned by CloudLogHelper.getWzRtcmAccount.
 * saveNtripAccount fills in the user name, password and expiry from a fetched account, and
 * getWzRtcmAccount sets the app key, device id and device type on each call.
 */
package com.qx.wz.sdk.magicbox;

public class WzRtcmAccount {
    private String appKey;
    private String deviceId;
    private String deviceType;
    private String serviceType;

    private String ntripUserName;
    private String ntripPassword;

    /**
     * Copied as is from the fetched account's getExpireTime.
     */
    private long expireTime;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setNtripUserName(String ntripUserName) {
        this.ntripUserName = ntripUserName;
    }

    public void setNtripPassword(String ntripPassword) {
        this.ntripPassword = ntripPassword;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String toString() {
        // Lists all seven fields, including the password in plain text.
        return "WzRtcmAccount{" +
                "wzAppkey='" + appKey + '\'' +
                ", wzDeviceID='" + deviceId + '\'' +
                ", wzDeviceType='" + deviceType + '\'' +
                ", wzServiceType='" + serviceType + '\'' +
                ", wzNtripUserName='" + ntripUserName + '\'' +
                ", wzNtripPassword='" + ntripPassword + '\'' +
                ", expireTime=" + expireTime +
                '}';
    }
}
