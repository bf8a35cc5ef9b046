/*
 * Fetches a server configuration as a JSON string through inherited fetch methods and parses it
 * with fastjson. Each public method first validates the values it is given. It then fills the
 * remaining slots of a ServerConfigKey (device id, app key, sdk type) with the inherited defaults
 * and fetches through the cache, except getServerConfigWithoutCache. The deprecated methods return
 * a ServerConfig, while the getConfig methods parse into whatever class the caller passes and
 * return it as Object.
 */
package com.qx.wz.pop.local;

import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfigKey;
import com.qx.wz.pop.util.ApiCommonUtils;

public class ServerConfigService extends BaseServerConfigService {

    /**
     * Keeps the proxy in the field inherited from BaseServerConfigService, where the inherited
     * fetch methods can reach it.
     */
    public ServerConfigService(SdkService sdkService) {
        this.mSdkService = sdkService;
    }

    /**
     * 根据deviceId获取服务端配置信息
     */
    @Override
    @Deprecated
    public ServerConfig getServerConfigByDeviceId(String deviceId) throws WzException {
        ApiCommonUtils.validateParams(deviceId, "deviceId");
        // Only deviceId comes from the caller and the other two slots take defaults; for example,
        // "dev1" gives the key (dev1, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE).
        ServerConfigKey serverConfigKey = new ServerConfigKey(deviceId, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return convertString2ServerConfig(obtainServerConfigWithCache(serverConfigKey));
    }


    /**
     * 根据appKey获取服务器配置
     */
    @Override
    @Deprecated
    public ServerConfig getServerConfigByAppKey(String appKey) throws WzException {
        ApiCommonUtils.validateParams(appKey, "appKey");
        ServerConfigKey serverConfigKey = new ServerConfigKey(DEFAULT_DEVICE_ID, appKey, DEFAULT_SDK_TYPE);
        return convertString2ServerConfig(obtainServerConfigWithCache(serverConfigKey));
    }

    /**
     * 根据sdkType获取服务器配置
     */
    @Override
    @Deprecated
    public ServerConfig getServerConfigBySdkType(String sdkType) throws WzException {
        ApiCommonUtils.validateParams(sdkType, "sdkType");
        ServerConfigKey serverConfigKey = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, sdkType);
        return convertString2ServerConfig(obtainServerConfigWithCache(serverConfigKey));
    }


    /**
     * 根据deviceId、appKey、sdkType三参数获取服务器配置
     */
    @Override
    @Deprecated
    public ServerConfig getServerConfig(String deviceId, String appKey, String sdkType) throws WzException {
        // All three values are checked before any key is built, so a bad appKey fails even when
        // deviceId is valid.
        ApiCommonUtils.validateParams(deviceId, "deviceId");
        ApiCommonUtils.validateParams(appKey, "appKey");
        ApiCommonUtils.validateParams(sdkType, "sdkType");

        ServerConfigKey serverConfigKey = new ServerConfigKey(deviceId, appKey, sdkType);
        return convertString2ServerConfig(obtainServerConfigWithCache(serverConfigKey));
    }

    /**
     * 根据deviceId、appKey、sdkType三参数获取服务端配置,不走本地缓存
     */
    @Override
    @Deprecated
    public ServerConfig getServerConfigWithoutCache(String deviceId, String appKey, String sdkType) throws WzException {
        ApiCommonUtils.validateParams(deviceId, "deviceId");
        ApiCommonUtils.validateParams(appKey, "appKey");
        ApiCommonUtils.validateParams(sdkType, "sdkType");

        ServerConfigKey serverConfigKey = new ServerConfigKey(deviceId, appKey, sdkType);
        // Same key as getServerConfig, but fetched with obtainServerConfig instead of the cached
        // variant.
        return convertString2ServerConfig(obtainServerConfig(serverConfigKey));
    }

    /**
     * 使用默认deviceId、appKey、sdkType获取服务端配置
     */
    @Override
    @Deprecated
    public ServerConfig getDefaultServerConfig() throws WzException {
        // No validation is needed because every part of the key is an inherited default.
        ServerConfigKey serverConfigKey = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return convertString2ServerConfig(obtainServerConfigWithCache(serverConfigKey));
    }
    @Deprecated
    private ServerConfig convertString2ServerConfig(String configStr) {
        if(configStr==null||configStr.isEmpty()){
            return new ServerConfig();
        }else {
            return JSON.parseObject(configStr,ServerConfig.class);
        }
    }


    /**
     * The caller chooses the target class and must cast the returned Object; the key uses all
     * three defaults.
     */
    public Object getDefaultConfig(Class<?> serverConfigClass) throws WzException {
        ServerConfigKey serverConfigKey = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, DEFAULT_SDK_TYPE);
        return getConfigFromService(serverConfigKey, serverConfigClass);
    }

    public Object getConfigBySdkType(String sdkType,Class<?> serverConfigClass) throws WzException {
        ApiCommonUtils.validateParams(sdkType, "sdkType");
        ServerConfigKey serverConfigKey = new ServerConfigKey(DEFAULT_DEVICE_ID, DEFAULT_APP_KEY, sdkType);
        return getConfigFromService(serverConfigKey, serverConfigClass);
    }

    public Object getConfigByAppKeyAndSdkType(String appKey, String sdkType,Class<?> serverConfigClass) throws WzException {
        ApiCommonUtils.validateParams(appKey, "appKey");
        ApiCommonUtils.validateParams(sdkType, "sdkType");

        // Device id is the default here, so this key differs from the one in
        // getConfigByAllConditions only in that slot.
        ServerConfigKey serverConfigKey = new ServerConfigKey(DEFAULT_DEVICE_ID, appKey, sdkType);
        return getConfigFromService(serverConfigKey, serverConfigClass);
    }

    public Object getConfigByAllConditions(String deviceId, String appKey, String sdkType,Class<?> serverConfigClass) throws WzException {
        ApiCommonUtils.validateParams(deviceId, "deviceId");
        ApiCommonUtils.validateParams(appKey, "appKey");
        ApiCommonUtils.validateParams(sdkType, "sdkType");

        ServerConfigKey serverConfigKey = new ServerConfigKey(deviceId, appKey, sdkType);
        return getConfigFromService(serverConfigKey, serverConfigClass);
    }

    /**
     * Shared by the getConfig methods and always goes through the cache. Unlike
     * convertString2ServerConfig it has no empty-string branch, so the fetched string is handed to
     * JSON.parseObject as it is.
     */
    private Object getConfigFromService(ServerConfigKey serverConfigKey,Class<?> serverConfigClass) throws WzException {
        String serverConfigStr = obtainServerConfigWithCache(serverConfigKey);
        return JSON.parseObject(serverConfigStr,serverConfigClass);
    }
}
