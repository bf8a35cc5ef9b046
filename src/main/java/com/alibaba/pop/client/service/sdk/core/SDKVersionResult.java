/*
 * A version-check reply that extends the RPC Result with an upgrade flag, the latest server
 * version and a server configuration string. The error constructor passes the code and message to
 * Result and leaves the three own fields at false and null. The three-argument constructor sets
 * only the own fields and relies on Result's no-argument constructor.
 */
package com.alibaba.pop.client.service.sdk.core;

import com.qx.wz.pop.rpc.result.Result;

/**
 * SDK版本检查结果
 */
public class SDKVersionResult extends Result {

    private boolean upgradeRequired;//是否要求升级
    private String serverVersion;   //最新版版本
    private String serverConfig;    //云端服务器参数
    /**
     * Lets the object be created empty and filled through the setters.
     */
    public SDKVersionResult() {
    }

    public SDKVersionResult(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public SDKVersionResult(boolean upgradeRequired, String serverVersion, String serverConfig) {
        this.upgradeRequired = upgradeRequired;
        this.serverVersion = serverVersion;
        this.serverConfig = serverConfig;
    }

    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(String serverConfig) {
        this.serverConfig = serverConfig;
    }


    /**
     * Shows only the three own fields; the error code and message held by Result are not included.
     */
    @Override
    public String toString() {
        return "SDKVersionResult{" +
                "upgradeRequired=" + upgradeRequired +
                ", serverVersion='" + serverVersion + '\'' +
                ", serverConfig='" + serverConfig + '\'' +
                '}';
    }
}
