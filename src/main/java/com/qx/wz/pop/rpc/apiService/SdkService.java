package com.qx.wz.pop.rpc.apiService;

import com.qx.wz.pop.rpc.dto.ServerConfigKey;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.pop.rpc.result.Result;

/**
 * POP接口：设备的NTRIP账号与服务器配置。由POPClient.getProxy代理，参数名即请求的字段名。
 */
public interface SdkService {

    /**
     * 为设备获取NTRIP账号
     */
    NtripAccountResult acquireAccount(String deviceId, String deviceType);

    /**
     * 获取服务器配置，data为配置的JSON文本
     */
    Result<String> getServerConfig(ServerConfigKey serverConfigKey);
}
