/*
 * A mutable holder of caster connection values. Host, port and mountpoint start at defaults,
 * credentials start empty, and each has a getter and a setter. sdkType and sdkVersion are fixed
 * when the object is created and have no setters.
 */
package com.qx.wz.ntrip;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.location.impl.WzSdkSetting;

/**
 * NTRIP caster的连接参数。用户名和密码在设置前为空串；使用SDK自带账号时由SDK填入，
 * 使用第三方账号时置startThirdSetting为true并自行设置host、port、mountpoint、user和password
 */
public class WzNtripSetting {

    // 默认caster，指向本机
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 2101;
    private static final String DEFAULT_MOUNTPOINT = "RTCM32";

    private String host = DEFAULT_HOST;
    /**
     * These defaults stay in use until setHost, setPort or setMountpoint replaces them.
     */
    private int port = DEFAULT_PORT;
    private String mountpoint = DEFAULT_MOUNTPOINT;
    private String user = "";
    private String password = "";
    /**
     * Stays 0 until setNtripUserId is called.
     */
    private long ntripUserId;
    /**
     * false until set. The setter only stores the flag; nothing here checks that host or
     * credentials were changed along with it.
     */
    private boolean startThirdSetting;
    private String sdkType = WzSdkType.ANDROID_LOCATION_SDK.name();
    /**
     * Read from WzSdkSetting once per instance, at construction.
     */
    private String sdkVersion = WzSdkSetting.getSdkVersion();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public boolean isStartThirdSetting() {
        return startThirdSetting;
    }

    public void setStartThirdSetting(boolean startThirdSetting) {
        this.startThirdSetting = startThirdSetting;
    }

    public String getSdkType() {
        return sdkType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
