/*
 * Declares the server config lookups that subclasses implement, and supplies the two fetch helpers
 * they use. obtainServerConfig makes one SdkService call and turns a null result or a non-zero
 * code into a WzException. obtainServerConfigWithCache wraps it in CacheHelper.getOrLoad, keyed by
 * the JSON of the query key. It stores the config text as UTF-8 bytes and decodes them on later
 * hits.
 */
package com.qx.wz.pop.local;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.cache.ChocolateCache;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.dto.ServerConfigKey;
import com.qx.wz.pop.rpc.result.Result;

import java.nio.charset.Charset;

import main.java.com.pop.android.cache.CacheHelper;

/**
 * Fetches the server config text through SdkService. The cached lookup asks the server once per
 * key and serves the answer from CacheHelper afterwards; a failed or empty answer is not cached.
 */
public abstract class BaseServerConfigService {

    // 未指定时使用的查询条件
    protected static final String DEFAULT_DEVICE_ID = "default";
    protected static final String DEFAULT_APP_KEY = "default";
    protected static final String DEFAULT_SDK_TYPE = WzSdkType.ANDROID_LOCATION_SDK.name();

    /**
     * Passed as the cache type on every getOrLoad call here.
     */
    private static final int CACHE_TYPE = 1;
    /**
     * The same charset encodes on store and decodes on read, so the text comes back unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Both helpers call this directly, so it must be non-null before any fetch.
     */
    protected SdkService mSdkService;

    public abstract ServerConfig getServerConfigByDeviceId(String deviceId) throws WzException;

    public abstract ServerConfig getServerConfigByAppKey(String appKey) throws WzException;

    public abstract ServerConfig getServerConfigBySdkType(String sdkType) throws WzException;

    public abstract ServerConfig getServerConfig(String deviceId, String appKey, String sdkType) throws WzException;

    public abstract ServerConfig getServerConfigWithoutCache(String deviceId, String appKey, String sdkType) throws WzException;

    public abstract ServerConfig getDefaultServerConfig() throws WzException;

    /**
     * 向服务器获取配置的JSON文本，返回码非0时抛出WzException
     */
    protected String obtainServerConfig(ServerConfigKey serverConfigKey) throws WzException {
        Result<String> result = mSdkService.getServerConfig(serverConfigKey);
        if (result == null) {
            // A missing result gets the client-side code -100 rather than a server code.
            throw new WzException(ServerErrorCode.RESULT_IS_NULL.getCode(),
                    "The result gets from server is null.");
        }
        if (result.getCode() != 0) {
            // For example, a result with code 4001 becomes WzException(4001, server message). Code
            // 0 returns the data, which may itself be null.
            throw new WzException(result.getCode(), result.getMessage());
        }
        return result.getData();
    }

    /**
     * 同obtainServerConfig，但每个查询条件只向服务器请求一次
     */
    protected String obtainServerConfigWithCache(final ServerConfigKey serverConfigKey) throws WzException {
        // Keys whose fields serialize to the same JSON share one cache entry; any differing field
        // gives a new entry.
        String key = "ServerConfig:" + JSON.toJSONString(serverConfigKey);
        try {
            return (String) CacheHelper.getOrLoad(key, CACHE_TYPE, new CacheHelper.CacheDataLoader() {
                @Override
                public Object buildData(ChocolateCache.CacheObject cacheObject) {
                    if (cacheObject == null || cacheObject.mData == null) {
                        // A missing entry, or one without bytes, yields null instead of an empty
                        // string.
                        return null;
                    }
                    return new String(cacheObject.mData, UTF_8);
                }

                @Override
                public CacheHelper.ResultAndCache loadAndBuildCache(String key, ChocolateCache.CacheObject cacheObject)
                        throws Exception {
                    CacheHelper.ResultAndCache resultAndCache = new CacheHelper.ResultAndCache();
                    String config = obtainServerConfig(serverConfigKey);
                    resultAndCache.result = config;
                    // A null or empty answer still goes back as the result; only its caching is
                    // skipped.
                    if (config != null && !config.isEmpty()) {
                        resultAndCache.cacheObject = new ChocolateCache.CacheObject();
                        resultAndCache.cacheObject.mData = config.getBytes(UTF_8);
                    }
                    return resultAndCache;
                }
            });
        } catch (WzException | RuntimeException e) {
            // A WzException or RuntimeException that reaches here is rethrown as is, so its code
            // and type stay intact.
            throw e;
        } catch (Exception e) {
            // The loader throws nothing else; kept unchecked like a failed call.
            throw new RuntimeException(e);
        }
    }
}
