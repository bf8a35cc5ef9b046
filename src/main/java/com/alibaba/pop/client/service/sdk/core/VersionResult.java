/*
 * Result of an SDK version check: on top of Result it carries whether an upgrade is required, the
 * newest version string and the server parameters, and it extends the generic Result without a
 * type argument.
 */
package com.alibaba.pop.client.service.sdk.core;

import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;

/**
 * SDK版本检查结果，带有云端服务器参数
 */
public class VersionResult extends Result {

    private boolean upgradeRequired;    //是否要求升级
    private String serverVersion;       //最新版版本
    private ServerConfig serverConfig;  //云端服务器参数

    /**
     * Leaves upgradeRequired false and the version and server parameters null until set.
     */
    public VersionResult() {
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

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
