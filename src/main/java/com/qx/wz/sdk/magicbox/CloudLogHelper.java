/*
 * Runs location requests for one paired MagicBox device. The constructor validates the config,
 * builds the REST service factories and the shared data manager, registers for network changes and
 * starts a background HandlerThread. Each request is queued on that thread; when the network is up
 * it uploads app info and fetches an NTRIP account and the server config, then starts the
 * algorithm once. The algorithm calls back onLocationChanged and onStatusChanged, which fan out to
 * every registered request. Locations may also be written to the system test provider, which a
 * polling thread adds and removes, and are saved through the data manager under throttling rules
 * taken from the server config. close() tears this down, and after it the public calls that check
 * ensureNotClosed throw.
 */
package com.qx.wz.sdk.magicbox;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import net.sf.marineapi.nmea.util.GpsFixQuality;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.qx.wz.util.internal.net.NetworkManager;
import com.cyrenex.android.location.AppInfo;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.WzOutLocationRequest;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.dataManager.LocationDataManager;
import com.alibaba.fastjson.JSON;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.NtripAccount;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.qx.wz.pop.rpc.result.NtripAccountResult;
import com.qx.wz.sdk.magicbox.log.MagicBoxConfigHolder;
import com.qx.wz.sdk.magicbox.log.MagicBoxLogger;
import com.qx.wz.util.WzUtils;
import com.qx.wz.util.internal.CommonUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理配对的MagicBox设备的定位请求：获取NTRIP账号、启动算法、分发位置，并可将位置写入系统的模拟GPS提供者
 */
public class CloudLogHelper implements NetworkChangedCallback, WzOutLocationChangedCallback, WzMagicBoxManager {
    /**
     * Also used as the name of the background HandlerThread.
     */
    private String TAG = "WzOutLocationManagerImpl";

    private MagicBoxAlgorithm algorithm;
    private Context context;
    /**
     * Keyed by listener, so registering the same listener again replaces its earlier request. The
     * ConcurrentHashMap lets the handler thread add entries while another thread iterates during
     * dispatch.
     */
    private Map<WzOutLocationListener, WzOutLocationRequest> requestMap = new ConcurrentHashMap<>();
    private WzSdkControllerListener controllerListener = null;
    private PopApiServiceFactory serverFactory;
    private PopApiServiceFactory sdkFactory;
    /**
     * Replaced on each successful account fetch. While it is null, onNetworkChanged queues another
     * fetch when the network returns.
     */
    private NtripAccount ntripAccount = null;

    /**
     * The last location handed to dataManager.saveLocation; the save throttling in
     * onLocationChanged measures time and distance from it.
     */
    private WzOutLocation lastUploadedLocation;

    /**
     * Only ever holds the RTCM-success or unauthorized code; unauthorized makes onNetworkChanged
     * refetch the account.
     */
    private int status;

    private WzRtcmAccount rtcmAccount;
    private WzNtripSetting ntripSetting;
    private ShadowService shadowService;
    private ServerConfig serverConfig;

    private HandlerThread handlerThread;
    private Handler handler;
    private NtripRefreshTask ntripRefreshTask;
    /**
     * Set by close(). ensureNotClosed checks it, and the mock polling thread loops until it
     * becomes true.
     */
    private boolean closed;

    /**
     * Set at the end of the first queued request; network changes are ignored until then.
     */
    private boolean started;
    /**
     * Freshness window for the mock provider: it is added only while the last location is younger
     * than this and removed once it is older. Example: with 10, a fix taken 12 s ago gives 12000 >
     * 10000 ms, so the provider is removed.
     */
    public static long mockIntervalSeconds = 10L;
    private LocationManager locationManager;
    private boolean mockLocationEnabled;
    /**
     * Mock fixes are injected under the real GPS provider name, so listeners of GPS receive them.
     */
    public static String MOCK_PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Keeps startMockLocationThread from launching a second polling thread.
     */
    private boolean mockThreadRunning;

    /** 用于记录用户选择的设备的蓝牙地址   */
    private String btAddress;
    private String deviceType;
    private WzChipDiffConfig config;
    /**
     * Static, so each new instance replaces the manager shared by all instances.
     */
    public static LocationDataManager dataManager; //用于统一管理数据采集与上传的过程

    /**
     * Static and regenerated by every constructor call; it goes into the uploaded Track and into
     * the data manager.
     */
    public static long trackId;

    /**
     * 构造函数，校验配置并开启后台线程
     *
     * @param context    Context 上下文，不能为null
     * @param config     WzChipDiffConfig 配置，不能为null
     * @param deviceType 设备类型，不能为空
     */
    public CloudLogHelper(Context context, WzChipDiffConfig config, String deviceType) {
        // Checks run in this order and throw on the first failure, before any field is assigned or
        // thread started.
        if (null == context) {
            throw new WzException(WzException.ErrorEnum.ERROR_CONTEXT);
        }

        if (null == config) {
            throw new WzException(WzException.ErrorEnum.ERROR_MAGICBOX_SDK_CONFIG);
        }

        if (TextUtils.isEmpty(config.getAppKey())) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }

        if (TextUtils.isEmpty(config.getAppSecret())) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPSECRET);
        }

        if (TextUtils.isEmpty(config.getBtAddr())) {
            throw new WzException(WzException.ErrorEnum.ERROR_MAGICBOX_ADDRESS);
        }

        // The Bluetooth address must belong to an already paired device; an address that is merely
        // non-empty is not enough.
        if (!(WzUtils.isMagicBoxPaired(config.getBtAddr()))) {
            throw new WzException(WzException.ErrorEnum.ERROR_MAGICBOX_NOT_PAIRED);
        }

        if (null == config.getWzNtripSetting()) {
            throw new WzException(WzException.ErrorEnum.ERROR_WZNTRIPSETTING);
        }

        if (TextUtils.isEmpty(deviceType)) {
            throw new WzException(WzException.ErrorEnum.ERROR_DEVICETYPE);
        }

        // Keeps the application context rather than the caller's, so no Activity is retained.
        this.context = context.getApplicationContext();
        this.config = config;
        this.ntripSetting = config.getWzNtripSetting();
        // Trimmed because it is sent as is with account requests.
        this.deviceType = deviceType.trim();
        trackId = CommonUtils.generateTrackId();

        // Must run before startAlgorithm, which passes controllerListener to the algorithm.
        setEnableSdkClose(this.config.getEnableSdkClose());

        //获取到设备地址，用于将各种信息与之关联
        btAddress = this.config.getBtAddr();

        //初始化请求服务，使用REST方式
        serverFactory = PopApiServiceFactory.getInstance(Protocol.REST, this.config.getAppKey(), this.config.getAppSecret(), btAddress, context);
        // Built with the same arguments as serverFactory; this one serves account requests, the
        // other serves the shadow and config services.
        sdkFactory = PopApiServiceFactory.getInstance(Protocol.REST, this.config.getAppKey(), this.config.getAppSecret(), btAddress, context);
        shadowService = serverFactory.getShadowService();
        dataManager = LocationDataManager.getLocationDataManager(this.context, this.config.getAppKey(), this.config.getAppSecret(), this.config.getBtAddr(), trackId, WzSdkType.ANDROID_LOCATION_SDK);

        //注册网络变化回调
        NetworkManager.init(context);
        // After this, network changes reach onNetworkChanged.
        NetworkManager.getIntance().registerCallback(this);

        //SDK专用的IO的后台线程
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // Request setup and account refreshes run one at a time on this looper, keeping the
        // synchronous network calls off the caller's thread.
        handler = new Handler(handlerThread.getLooper());
        // A single instance is reused so that removeCallbacks can cancel a refresh that is still
        // pending.
        ntripRefreshTask = new NtripRefreshTask();
        closed = false;
    }

    /**
     * 获取NTRIP账号，未配置第三方账号时将其写入NtripSetting
     *
     * @return 当前的账号，可能为null
     */
    private NtripAccount acquireNtripAccount() {
        try {
            // A synchronous network call, so this must run on the handler thread.
            NtripAccountResult result = sdkFactory.getSdkService().acquireAccount(btAddress, deviceType);
            // If this throws, ntripAccount keeps its previous value and the catch blocks below
            // handle the error.
            ServerResultChecker.checkResult(result);
            ntripAccount = result.getData();

            Ulog.d(TAG, "UserName = " + ntripAccount.getName() + "  Password = ***" + "  Id = " + ntripAccount.getId());

            //账号即将过期时通知
            if (null != ntripAccount && ntripAccount.isToExpire()) {
                // The expiry warning reaches every registered request as a status code.
                onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_ACCOUNT_WILL_EXPIRE);
            }

            saveNtripAccount(ntripAccount);

        } catch (com.qx.wz.exception.WzException ex) {
            Log.e(TAG, ex.getCode() + "_" + ex.getMessage());
            // The exception's code is forwarded as a status to every request.
            onStatusChanged(ex.getCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //如果用户没有配置NtripSetting则使用自带账号
        if (!ntripSetting.isStartThirdSetting() && null != ntripAccount) {
            ntripSetting.setUser(ntripAccount.getName());
            ntripSetting.setPassword(ntripAccount.getPassword());
            ntripSetting.setNtripUserId(ntripAccount.getId());
            config.setWzNtripSetting(ntripSetting);
            Ulog.d(TAG, "UserName = " + ntripSetting.getUser() + "  Password = ***" + "  Id = " + ntripSetting.getNtripUserId());
        } else if (!ntripSetting.isStartThirdSetting() && null == ntripAccount) {
            Log.e(TAG, "error:" + WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT.message);
        }

        //更新算法中的NtripSetting
        if (null!= algorithm) {
            // Keeps a running algorithm in step with refreshed credentials; on the first request
            // the algorithm does not exist yet.
            algorithm.setNtripSetting(ntripSetting);
        }
        return ntripAccount;
    }

    /**
     * Synchronized on this, the same lock as checkMockLocation and onLocationChanged, so the
     * provider is not removed during a mock write.
     */
    private synchronized void stopMockLocation() {
        if (locationManager == null) {
            return;
        }
        locationManager.removeTestProvider(MOCK_PROVIDER);
        mockLocationEnabled = false;
        PopEventBus.debug("Mock Location service was ended");
    }

    /**
     * 最近的位置未超时时添加模拟位置提供者，超时后移除
     */
    private synchronized void checkMockLocation() {
        if (locationManager == null || lastLocation == null) {
            return;
        }
        if (mockLocationEnabled) {
            // Example: with a 10 s window, a fix taken 15 s ago gives 15000 > 10000 ms, so the
            // provider is removed.
            if (System.currentTimeMillis() - lastLocation.getTime() > mockIntervalSeconds * 1000) {
                long MOCTime = lastLocation.getTime();
                long System_Time = System.currentTimeMillis();
                PopEventBus.debug("RemoveMOC   MOC Time " + MOCTime + "|" +
                        "Current Time " + System_Time + "|" +
                        "IntervalTime " + (System_Time - MOCTime));
                stopMockLocation();
            }
        } else {
            // Re-adds the provider only for a fresh fix; a stale last location leaves it absent.
            if (System.currentTimeMillis() - lastLocation.getTime() < mockIntervalSeconds * 1000) {
                // Set only when the platform refuses to add the test provider; in that case the
                // provider is not enabled.
                Boolean removeSecurityException = false;
                try {
                    locationManager.addTestProvider(MOCK_PROVIDER,
                            false, false, false, false,
                            true, true, true,
                            Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                    long MOCTime = lastLocation.getTime();
                    long System_Time = System.currentTimeMillis();
                    PopEventBus.debug("AddMOC   MOC Time " + MOCTime + "|" +
                            "Current Time " + System_Time + "|" +
                            "IntervalTime " + (System_Time - MOCTime));
                } catch (IllegalArgumentException iae) {
                    // The provider already exists; control falls through and it is still enabled
                    // below.
                    Ulog.e(TAG, "Mock Location " + LocationManager.GPS_PROVIDER + " provider already exist", iae);
                } catch (SecurityException se) {
                    PopEventBus.debug("SecurityException ", se);
                    removeSecurityException = true;
                }
                if (removeSecurityException) {
                    if (mockLocationEnabled) {
                        stopMockLocation();
                    }
                } else {
                    // Also reached after an IllegalArgumentException, so a provider that already
                    // exists is re-enabled.
                    locationManager.setTestProviderEnabled(MOCK_PROVIDER, true);
                    PopEventBus.debug("Mock Location service was started");
                    mockLocationEnabled = true;
                }
            }
        }
    }

    /**
     * Number of upload attempts made by uploadAppInfoTrack.
     */
    private int retryTime = 3;

    /**
     * 上传本地的AppInfo，失败时重试
     */
    private void uploadAppInfoTrack() {
        // Makes up to retryTime attempts with a one-second sleep after each failure and stops at
        // the first success; after the last failure it gives up without reporting. This blocks the
        // handler thread while it retries.
        for (int i = 0; i < retryTime; i++) {
            try {
                AppInfo appInfo = new AppInfo();
                appInfo.setAppVersionCode(PublicLib.getVersionCode(context));
                appInfo.setAppVersionName(PublicLib.getVersionName(context));
                appInfo.setAppPackageName(PublicLib.getAppPackageName(context));
                appInfo.setPhoneNumber(PublicLib.getPhoneNum(context));
                appInfo.setImei(PublicLib.getIMEI(context));
                String appInfoJson = JSON.toJSONString(appInfo);

                // Carries the app key, device address, current trackId, SDK type and version, and
                // OS and model, with the app info serialized as JSON.
                Track track = new Track(this.config.getAppKey(), btAddress, trackId,
                        new Date().getTime(), WzSdkType.ANDROID_LOCATION_SDK.name(), WzSdkSetting.getSdkVersion(),
                        "Android", Build.VERSION.RELEASE, Build.MODEL, null, appInfoJson);

                ServerResultChecker.checkResult(shadowService.uploadTrack(track));
                break;
            } catch (com.qx.wz.exception.WzException ex) {
                ex.printStackTrace();
                WzUtils.sleepInMillis(1000);
            } catch (Exception e) {
                e.printStackTrace();
                PopEventBus.debug("initTrack", e);
                WzUtils.sleepInMillis(1000);
            }
        }
    }

    private void postLocationRequest(final boolean onlyOnce,
                                     final long minTime,
                                     final float distanceInMeters,
                                     final WzOutLocationListener listener,
                                     final android.os.Handler handler,
                                     final Map<String, String> extraMap) {
        // A null listener is rejected on the caller's thread, before anything is queued.
        if (null == listener) {
            throw new WzException(WzException.ErrorEnum.ERROR_WZOUTLOCATIONLISTENER_NULL);
        }
        // this.handler is the SDK's background thread; the handler parameter is kept in the
        // request and used for the listener's callbacks.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WzOutLocationRequest request = new WzOutLocationRequest(onlyOnce, minTime, distanceInMeters,
                            listener, handler, extraMap);

                    // Registered before the network work, so this request already receives the
                    // statuses sent below (SDK start, expiry, net available).
                    requestMap.put(listener, request);

                    onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_MAGICBOX_SDK_START);

                    // When offline the account and config fetches are skipped; the default config
                    // is used, and onNetworkChanged fetches the account later once started is
                    // true.
                    if (NetworkManager.getIntance().isNetworkAvailable()) {
                        //上传设备的相关信息到服务器
                        uploadAppInfoTrack();

                        //同步网络请求,获取自己设备RTCM账号
                        ntripAccount = acquireNtripAccount();
                        //同步网络请求，获取服务配置信息
                        try {
                            // A failure is only logged; serverConfig stays null and the default
                            // below applies.
                            serverConfig = serverFactory.getServerConfigService().getServerConfig(btAddress, config.getAppKey(), WzSdkType.ANDROID_LOCATION_SDK + "");
                        } catch (com.qx.wz.exception.WzException ex) {
                            ex.printStackTrace();
                        }

                        if (null != ntripAccount) {
                            onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NET_AVAILABLE);
                        }
                    }

                    //无法获取时使用默认的服务配置
                    if (null == serverConfig) {
                        // Built-in defaults. Its slow and quick upload seconds and minimum
                        // distances drive the save throttling in onLocationChanged.
                        serverConfig = JSON.parseObject("{\"needUploadLocation\":true,\"needUploadLog\":true,\"quickUploadLocationSecond\":10,\"slowUploadLocationSecond\":30,\"uploadLocationSecond\":60,\"uploadLogLevel\":\"DEBUG\",\"uploadLogSecond\":60,\"quickUploadMinDistance\":50,\"slowUploadMinDistance\":100,\"waypointSendTime\":300,\"cloudLogSendTime\":300,\"networkFlowSendTime\":300,\"sendGGASendTime\":5,\"isUploadWaypoint\":true,\"locationUploadMinTime\":10,\"locationUploadMinDistance\":50,\"isUploadCloudLog\":true,\"isUploadNetworkFlow\":true,\"isUploadWarning\":true}",
                                ServerConfig.class);
                    }

                    //启动算法
                    if (null == algorithm) {
                        // Only the first request creates the algorithm; later requests just add
                        // themselves to requestMap.
                        startAlgorithm(context, config);
                    }

                    //至此，SDK基本能正常使用
                    started = true;

                    // The LocationManager is fetched once and kept for the mock provider calls.
                    if (config.isEnableMockLocation()) {
                        if (null == locationManager) {
                            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        }
                        startMockLocationThread();
                    }
                } catch (Exception e) {
                    // Any failure is swallowed here, and the request stays registered.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 注册持续的位置更新
     *
     * @param minTime     位置信息更新周期
     * @param minDistance 位置更新的最小距离
     * @param listener    位置已更改的侦听器
     * @param handler     将要运行侦听器回调的处理程序
     * @param extraMap    附加参数
     */
    @Override
    public void requestLocationUpdates(long minTime, float minDistance, WzOutLocationListener listener, Handler handler, Map<String, String> extraMap) {
        if (null != config) {
            if (TextUtils.isEmpty(config.getAppKey())) {
                throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
            }
        }

        // A closed manager throws on the caller's thread rather than inside the queued task.
        ensureNotClosed();

        postLocationRequest(false, minTime, minDistance, listener, handler, extraMap);
    }

    /**
     * 单次请求，收到一次数据即为监听完成
     *
     * @param listener listener 位置已更改的侦听器
     * @param handler  handler 将要运行侦听器回调的处理程序
     */
    @Override
    public void requestSingleUpdate(WzOutLocationListener listener, Handler handler, Map<String, String> extraMap) {
        if (null != config) {
            if (TextUtils.isEmpty(config.getAppKey())) {
                throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
            }
        }

        ensureNotClosed();

        // Zero time and distance; the request is dropped after its first location in
        // dispatchLocation.
        postLocationRequest(true, 0, 0, listener, handler, extraMap);
    }

    /**
     * 移除监听，不存在此监听时则什么都不做
     *
     * @param listener listener 位置已更改的监听器
     */
    @Override
    public void removeUpdates(WzOutLocationListener listener) {
        ensureNotClosed();
        // The map's iterator is weakly consistent, so a dispatch already in progress may or may
        // not still deliver to this listener.
        requestMap.remove(listener);
    }

    /**
     * 最后一次收到的位置信息，没有时为null
     */
    private WzOutLocation lastLocation;

    @Override
    public WzOutLocation getLastKnownLocation() {
        ensureNotClosed();
        return lastLocation;
    }

    /**
     * 将给定位置作为强制惯导位置处理
     *
     * @param location
     */
    @Override
    public void initInertialForce(Location location) {
        ensureNotClosed();
        WzOutLocation inertialLocation = new WzOutLocation(location);
        // The FORCEINERTIAL flag makes onLocationChanged skip the mock write but still dispatch
        // and save this location.
        inertialLocation.setSolutionFlag(WzOutLocation.SolutionFlag.FORCEINERTIAL);
        // Runs on the caller's thread under the same lock as algorithm callbacks.
        onLocationChanged(inertialLocation);
    }

    @Override
    public WzSdkConfig getWzSdkConfig() {
        return config;
    }

    /**
     * 创建账号以后保存到一个本地的单一对象中
     *
     * @param account 创建的账号
     */
    private void saveNtripAccount(NtripAccount account) {
        if (account != null) {
            // Created lazily and shared with getWzRtcmAccount; each new account overwrites the
            // credential fields.
            if (rtcmAccount == null) {
                rtcmAccount = new WzRtcmAccount();
            }
            rtcmAccount.setNtripUserName(account.getName());
            rtcmAccount.setNtripPassword(account.getPassword());
            rtcmAccount.setExpireTime(account.getExpireTime());
        }
    }

    @Override
    public WzRtcmAccount getWzRtcmAccount() {
        // The device fields are refreshed on every call; before any account is fetched, the
        // credential fields stay unset.
        if (rtcmAccount == null) {
            rtcmAccount = new WzRtcmAccount();
        }
        if ((null != config) && (!TextUtils.isEmpty(config.getAppKey()))) {
            rtcmAccount.setAppKey(config.getAppKey());
        }
        rtcmAccount.setDeviceId(btAddress);
        rtcmAccount.setDeviceType(deviceType);

        return rtcmAccount;
    }

    /**
     * 关闭服务，记录关闭日志并释放资源
     */
    @Override
    public void close() {
        try {
            // A second call does nothing once closed is true.
            if (!closed) {
                onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_MAGICBOX_SDK_CLOSE);

                // The stop log is saved here, before closeDataManager runs below.
                dataManager.saveCloudLog(CloudLogCode.LOCATION_MANAGER_STOP.getCode() + "", "", 1L);

                if (algorithm != null) {
                    algorithm.stop();
                }

                if (null != handler) {
                    // Drops pending requests and refreshes before the looper quits; tasks posted
                    // after the quit are not run.
                    handler.removeCallbacksAndMessages(null);
                    handler.getLooper().quit();
                }
                // The polling thread exits once closed is set below, removing the mock provider if
                // it is enabled.
                mockThreadRunning = false;

                MagicBoxConfigHolder.getInstance().release();
                MagicBoxLogger.getInstance().close();
                NetworkManager.getIntance().unregisterCallback(this);

                dataManager.closeDataManager();

                closed = true;
            }
        } catch (Exception e) {
            // If something throws before closed is set, closed stays false and close can be called
            // again.
            e.printStackTrace();
        }
    }

    private void ensureNotClosed() {
        if (closed) {
            throw new WzException(WzException.ErrorEnum.ERROR_WZ_LOCATION_MANAGER_CLOSED);
        }
    }

    /**
     * 分发新位置，必要时写入模拟位置，并按服务配置的策略保存位置
     *
     * @param location WzOutLocation
     */
    @Override
    public void onLocationChanged(WzOutLocation location) {
        // Holds the same lock as the mock provider methods, so the provider cannot be added or
        // removed during a write.
        synchronized (this) {
            lastLocation = location;
            boolean ignoreMockLocationSet = false;
            if (location.getSolutionFlag() != null && location.getSolutionFlag().getName() != null) {
                // Compared by name, so only force-inertial locations skip the mock write.
                ignoreMockLocationSet = location.getSolutionFlag().getName().equals(WzOutLocation.SolutionFlag.FORCEINERTIAL.getName());
            }
            // Listeners receive the location before the mock write and the save are attempted.
            dispatchLocation(location);
            if (mockLocationEnabled && !ignoreMockLocationSet && null != locationManager) {
                // Sets the provider to AVAILABLE each time before pushing the location.
                Location mocLocation = location.toLocation(MOCK_PROVIDER);
                locationManager.setTestProviderStatus(
                        MOCK_PROVIDER,
                        LocationProvider.AVAILABLE,
                        null,
                        System.currentTimeMillis());
                locationManager.setTestProviderLocation(MOCK_PROVIDER, mocLocation);
                long MOCTime = mocLocation.getTime();
                long System_Time = System.currentTimeMillis();
                PopEventBus.debug("MOC To PhoneSYS   UTC Time " + MOCTime + "|" +
                        "Current Time " + System_Time + "|" +
                        "IntervalTime " + (System_Time - MOCTime) + "|" +
                        "Latitude经度" + mocLocation.getLatitude() + "|" +
                        "Longitude经纬" + mocLocation.getLongitude() + "|" +
                        "速度" + mocLocation.getSpeed() + "|" +
                        "方向" + mocLocation.getBearing());
            }

            /**
             *  解状态与上次保存的位置相同时，时间和距离均未超过阈值则不保存
             */
            try {
                // Throttling applies only when a previous saved location, both extra maps and
                // serverConfig all exist; otherwise the location is saved.
                if (null != lastUploadedLocation && null != lastUploadedLocation.getExtraMap()
                        && null != location.getExtraMap() && null != serverConfig) {

                    String fixQuality = lastUploadedLocation.getExtraMap().get(WzOutLocation.FIX_QUALITY);

                    // A change of fix quality, or a saved location without one, is always saved.
                    if (null != fixQuality && fixQuality.equals(location.getExtraMap().get(WzOutLocation.FIX_QUALITY))) {
                        if (fixQuality.equals(GpsFixQuality.DGPS.name())) {
                            // DGPS uses the slow thresholds, 30 s and 100 m in the defaults.
                            // Example: 20 s later and 60 m away, both are below, so nothing is
                            // saved; 35 s later it is saved.
                            if (location.getTime() - lastUploadedLocation.getTime() < serverConfig.getSlowUploadLocationSecond() * 1000L
                                    && location.distanceTo(lastUploadedLocation) < serverConfig.getSlowUploadMinDistance()) {
                                return;
                            }
                        } else {    //其他解状态上报频率高
                            // Other fix qualities use the quick thresholds, 10 s and 50 m in the
                            // defaults. Example: 5 s later but 60 m away exceeds the distance, so
                            // it is saved.
                            if (location.getTime() - lastUploadedLocation.getTime() < serverConfig.getQuickUploadLocationSecond() * 1000L
                                    && location.distanceTo(lastUploadedLocation) < serverConfig.getQuickUploadMinDistance()) {
                                return;
                            }
                        }
                    }
                }
                dataManager.saveLocation(location);
                // Updated only when a save happens, so the thresholds measure from the last saved
                // location, not the last received one.
                lastUploadedLocation = location;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将位置的副本分发给所有请求，单次请求回调后移除
     *
     * @param location WzOutLocation 新的位置信息
     */
    private void dispatchLocation(WzOutLocation location) {
        // ConcurrentHashMap's iterator tolerates requests added or removed during this loop.
        Iterator<Map.Entry<WzOutLocationListener, WzOutLocationRequest>> itor = requestMap.entrySet().iterator();
        Ulog.d(TAG, "mCallbackEntityMap.size(): " + requestMap.size());
        while (itor.hasNext()) {
            Map.Entry<WzOutLocationListener, WzOutLocationRequest> item = itor.next();
            WzOutLocationRequest request = item.getValue();
            // Each request receives its own clone() result rather than the shared instance.
            request.onLocationChanged((WzOutLocation) location.clone());

            if (request.isOnlyOnce()) {
                // A single-update request is removed through the iterator right after its first
                // delivery.
                itor.remove();
            }
        }
    }

    /**
     * 记录RTCM连接状态，并将状态分发给所有请求
     *
     * @param status int 状态码
     */
    @Override
    public void onStatusChanged(int status) {
        // Only these two codes are remembered; every other code is just passed on.
        switch (status) {
            case WzMagicBoxCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS:
                this.status = WzMagicBoxCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS;
                break;
            case WzMagicBoxCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED:
                this.status = WzMagicBoxCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED;
                break;

            default:
                break;
        }

        // Every status, stored or not, is forwarded to every registered request.
        Iterator<Map.Entry<WzOutLocationListener, WzOutLocationRequest>> itor = requestMap.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry<WzOutLocationListener, WzOutLocationRequest> item = itor.next();
            item.getValue().onStatusChanged(status);
        }
    }

    /**
     * 重新获取NTRIP账号
     */
    private class NtripRefreshTask implements Runnable {
        @Override
        public void run() {
            // Runs on the handler thread, posted by onNetworkChanged.
            ntripAccount = acquireNtripAccount();
            if (null != ntripAccount) {
                onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NET_AVAILABLE);
            }
        }
    }

    /**
     * 设置是否允许通过控制监听关闭SDK
     */
    public void setEnableSdkClose(Boolean enable) {
        // A null value counts as false, leaving no controller listener.
        if ((null != enable) && (enable)) {
            controllerListener = new WzSdkControllerListener() {
                @Override
                public void wzColseSdk() {
                    PopEventBus.debug("close SDK");
                    // Lets the algorithm's controller callback shut down the whole manager.
                    close();
                }
            };
        } else {
            controllerListener = null;
        }
    }

    /**
     * 创建并启动算法
     */
    private void startAlgorithm(Context context, WzChipDiffConfig config) {
        // Both branches create the same algorithm.
        switch (config.getLocationTech()) {

            case CHIP_DIFF:
                algorithm = new MagicBoxAlgorithm(this.context, this.config, controllerListener);
                break;
            default:
                algorithm = new MagicBoxAlgorithm(this.context, this.config, controllerListener);
                break;
        }

        try {
            dataManager.saveCloudLog(CloudLogCode.LOCATION_MANAGER_START.getCode() + "", "", 1L);
            algorithm.setWzOutLocationChangedCallback(this);
            // The initial setting comes from MagicBoxConfigHolder, not from ntripSetting; later
            // account refreshes replace it with ntripSetting.
            algorithm.setNtripSetting(MagicBoxConfigHolder.getInstance().sdkConfig);
            algorithm.setConnectionListener(MagicBoxLogger.getInstance().listener);
            algorithm.start();
        } catch (WzException e) {
            // A start failure is only logged; algorithm stays assigned, so later requests do not
            // retry the start.
            Log.e(TAG, "WzOutLocationChipDiffAlgorithm.start() error", e);
            PopEventBus.debug(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startMockLocationThread() {
        // Set by the thread itself once running, so later calls after that return here.
        if (mockThreadRunning) {
            return;
        }

        Thread mockLocationThread = new Thread(new Runnable() {

            @Override
            public void run() {

                mockThreadRunning = true;
                // Polls once a second until close() sets closed.
                while (!closed) {
                    WzUtils.sleepInMillis(1000);
                    // Rechecked on every tick.
                    if (config.isEnableMockLocation()) {
                        checkMockLocation();
                    }
                }

                // Removes the test provider on exit if it is still enabled.
                if (mockLocationEnabled) {
                    stopMockLocation();
                }
            }
        });
        mockLocationThread.start();
    }

    @Override
    public void onNetworkChanged(boolean isNetConnect) {
        // Ignored until the first request has completed setup.
        if (!started) {
            return;
        }
        if (isNetConnect) {
            // Refetches only when there is no account yet or the server rejected the credentials.
            if (null == ntripAccount || status == WzMagicBoxCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED) {
                // Remove-then-post keeps at most one refresh pending.
                handler.removeCallbacks(ntripRefreshTask);
                handler.post(ntripRefreshTask);
            }
        } else {
            onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NETWORK_UNAVAILABLE);
            // Going offline reports the status and cancels any pending refresh.
            handler.removeCallbacks(ntripRefreshTask);
        }
    }
}
