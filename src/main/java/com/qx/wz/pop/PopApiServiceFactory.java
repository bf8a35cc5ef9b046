/*
 * Hands out remote service proxies backed by two network clients, one per Protocol, kept in static
 * fields so every factory instance shares them. The constructor creates the client for its
 * protocol only while that slot is empty, so the first factory per protocol fixes the device id
 * and credentials. Typed getters lazily build and cache proxies from the REST client, and the two
 * config services wrap the cached SdkService proxy. getService asks the ORIGINAL client for an
 * uncached proxy instead. A REST factory must exist before the typed getters are used, and an
 * ORIGINAL one before getService, or the call is made on a null client.
 */
package com.qx.wz.pop;

import android.content.Context;

import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.qx.wz.pop.local.AlgServerConfigService;
import com.qx.wz.pop.local.ServerConfigService;
import com.qx.wz.pop.rpc.apiService.AppService;
import com.qx.wz.pop.rpc.apiService.DefSdkService;
import com.qx.wz.pop.rpc.apiService.GLSdkService;
import com.qx.wz.pop.rpc.apiService.SdkService;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;

public class PopApiServiceFactory {

    /**
     * Shared by every factory instance; stays null until a factory is created with Protocol.REST.
     */
    private static POPClient mPOPClient; // for rest protocol

    /**
     * Used only by getService; stays null until a factory is created with Protocol.ORIGINAL.
     */
    private static POPClient mOriginalPOPClient; // for original protocol

    /**
     * These proxy caches are static, so once filled on first request they are returned to every
     * factory instance.
     */
    private static SdkService mSdkService;

    private static AppService mAppService;

    private static GLSdkService mGLSdkService;

    private static DefSdkService mDefSdkService;

    private static ShadowService mShadowService;

    private static ServerConfigService mServerConfigService;

    private static AlgServerConfigService mAlgServerConfigService;

    private PopApiServiceFactory(Protocol protocol, String appKey, String appSecret,String deviceId,Context context){
        initPopClient(protocol,appKey,appSecret,deviceId,context);
    }

    /**
     * Always returns a fresh factory, but a later call with the same protocol reuses the existing
     * client and ignores its new key, secret, device id and context.
     */
    public synchronized static PopApiServiceFactory getInstance(Protocol protocol, String appKey, String appSecret,String deviceId,Context context){
        return new PopApiServiceFactory(protocol,appKey,appSecret,deviceId,context);
    }

    public synchronized SdkService getSdkService (){
        if (mSdkService == null){
            mSdkService = mPOPClient.getProxy(SdkService.class);
        }
        return mSdkService;
    }

    public synchronized AppService getAppService(){
        if (mAppService == null){
            mAppService = mPOPClient.getProxy(AppService.class);
        }
        return mAppService;
    }

    /**
     * Built on getSdkService, so it needs the REST client and shares the same cached SdkService
     * proxy with AlgServerConfigService.
     */
    public synchronized ServerConfigService getServerConfigService() {
        if (mServerConfigService == null) {
            mServerConfigService = new ServerConfigService(getSdkService());
        }
        return mServerConfigService;
    }

    public synchronized AlgServerConfigService getAlgServerConfigService() {
        if (mAlgServerConfigService == null) {
            mAlgServerConfigService = new AlgServerConfigService(getSdkService());
        }
        return mAlgServerConfigService;
    }

    public synchronized GLSdkService getGLSdkService() {
        if (mGLSdkService == null) {
            mGLSdkService = mPOPClient.getProxy(GLSdkService.class);
        }
        return mGLSdkService;
    }

    public synchronized DefSdkService getDefSdkService() {
        if (mDefSdkService == null) {
            mDefSdkService = mPOPClient.getProxy(DefSdkService.class);
        }
        return mDefSdkService;
    }

    public synchronized ShadowService getShadowService() {
        if (mShadowService == null) {
            mShadowService = mPOPClient.getProxy(ShadowService.class);
        }
        return mShadowService;
    }

    /**
     * Unlike the typed getters, nothing is cached here: each call asks the ORIGINAL client for a
     * proxy of the given interface.
     */
    public synchronized <Service> Service getService(Class<Service> cls) {
        if (cls == null) {
            throw new RuntimeException("cls is null");
        }
        return mOriginalPOPClient.getProxy(cls);
    }

    private void initPopClient(Protocol protocol, String appKey, String appSecret,String deviceId,Context context){
        POPClientPolicy policy;
        switch (protocol){
            case REST:
                if (mPOPClient == null){
                    // Start from a clone of the default CLIENT_POLICY, then set the device id, the
                    // protocol name ("rest" on this branch) and the credentials on it.
                    policy = POPClientPolicy.CLIENT_POLICY.clone();
                    policy.deviceId = deviceId;
                    policy.protocol = protocol.getProtocolName();
                    policy.appKey = appKey;
                    policy.appSecret = appSecret;
                    mPOPClient = new POPClient(context,policy);
                }
                break;
            case ORIGINAL:
                if (mOriginalPOPClient == null){
                    policy = POPClientPolicy.CLIENT_POLICY.clone();
                    policy.deviceId = deviceId;
                    policy.protocol = protocol.getProtocolName();
                    policy.appKey = appKey;
                    policy.appSecret = appSecret;
                    mOriginalPOPClient = new POPClient(context,policy);
                }
                break;
        }
    }
}
