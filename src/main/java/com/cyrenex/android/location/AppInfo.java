/*
 * A plain bean describing the host app and the phone, filled through its setters and serialized to
 * JSON for a track's extras; fields left unset stay null or 0 and go out that way.
 */
package com.cyrenex.android.location;

/**
 * The host app and phone, sent as JSON in a track's extras.
 */
public class AppInfo {
    /**
     * Version code and name of the host app, kept apart so the number and the label can differ.
     */
    private int appVersionCode;
    private String appVersionName;
    private String appPackageName;
    /**
     * Phone number and IMEI identify the device; both are plain strings taken as given.
     */
    private String phoneNumber;
    private String imei;

    public AppInfo() {
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
