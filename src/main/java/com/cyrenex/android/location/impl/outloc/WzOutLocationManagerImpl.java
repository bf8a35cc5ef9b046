package com.cyrenex.android.location.impl.outloc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.UserInfoResult;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.AppInfo;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzNetworkManagerImpl;
import com.cyrenex.android.location.api.outloc.WzNtripDataProvider;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.api.outloc.WzSdkDataProvider;
import com.cyrenex.android.location.impl.WzLocationUpload;
import com.cyrenex.android.location.impl.WzLogUpload;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.alibaba.fastjson.JSON;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.sdk.magicbox.MagicBoxAlgorithm;
import com.qx.wz.sdk.magicbox.ServerResultChecker;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 位置Manager类
 */
public class WzOutLocationManagerImpl implements WzOutLocationManager, WzOutLocationChangedCallback {
    /**
     * Static and shared by all instances. Mock fixes are published under the real GPS provider
     * name.
     */
    public static String LocationManager_TEST_PROVIDER = LocationManager.GPS_PROVIDER;

    /**
     * The number of seconds that the ***GPS***'s location was not updated.
     */
    public static long TEST_PROVIDER_TIMEOUT_SECOND = 10;

    /**
     * TAG
     */
    private String TAG = WzOutLocationManagerImpl.class.getSimpleName();

    /**
     * LocationManager System Service
     */
    private LocationManager mLocationManager;

    /**
     * 存储所有的请求
     */
    private Map<WzOutLocationListener, WzOutLocationRequest> mCallbackEntityMap = new ConcurrentHashMap<WzOutLocationListener, WzOutLocationRequest>();

    /**
     * ApplicationContext
     */
    private Context mApplicationContext;

    /**
     * The last known location
     */
    private WzOutLocation mLastKnownLocation;

    /**
     * The Algorithm to calculate the location
     */
    private WzOutLocationAlgorithm mOutLocationAlgorithm;

    /**
     * The instance
     */
    private WzOutLocationManager instance;

    /**
     * If use the mock location provider or not
     */
    private boolean mUseTestProvider;

    /**
     * Is closed or not
     */
    private volatile boolean mStopped;

    /**
     * WzlocationUpload
     */
    private WzLocationUpload mWzLocationUpload;

    /**
     * WzLogUpload
     */
    private WzLogUpload mWzLogUpload;

    public WzOutLocationManagerImpl(Context context, WzSdkConfig wzSdkConfig) {
        mApplicationContext = context.getApplicationContext();
        mWzSdkConfig = wzSdkConfig;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //开启SDK服务
        initialSDKParams();
    }

    /**
     * WzSDK服务
     */
    private void initialSDKParams() {
        //if the location merhod is gps,check the gps location service is open or not.
        if ((mWzSdkConfig.getLocationTech() == WzLocationTech.GNSS
                || mWzSdkConfig.getLocationTech() == WzLocationTech.RANDOM)
                && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Thrown before the handler thread or any background work is started.
            throw new WzException(WzException.ErrorEnum.ERROR_CLOSED_GPS);
        }
        //WzNetworkManagerImpl
        wzNetworkManagerImpl = mWzNetworkManagerImpl = new WzNetworkManagerImpl();
        //WzSdkDataProviderImpl
        wzSdkDataProviderImpl = new WzSdkDataProviderImpl();
        //Handler
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        //WzSdkControllerListener
        initialSdkController(mWzSdkConfig.getEnableSdkClose());
        //WzDatabaseHelper
        databaseHelper = WzDatabaseHelper.getInstance(mApplicationContext);
        // Records the open state; mStopped is still false here.
        databaseHelper.insertSDKInfo("location_sdk", (mStopped + ""));

        // Creating this task also creates mPOPClient and mSDKService, so it must come before
        // initialTasks(): the upload tasks receive mSDKService.
        wzSDKAsyncTask = new WzSDKAsyncTask();
        //check sdk config
        checkSdkConfig();
        //initialTasks
        initialTasks();
        //registerBroadCast
        registerBroadCast();
    }

    private HandlerThread handlerThread;
    private boolean isFirstStart = true;

    public class WzSDKAsyncTask implements Runnable {

        public WzSDKAsyncTask() {
            if (null == mPOPClient) {
                initPOPClient(mWzSdkConfig.getAppKey(), mWzSdkConfig.getAppSecret());
            }
            if (null == mSDKService) {
                mSDKService = mPOPClient.getProxy(SDKService.class);
            }
            if (null == databaseHelper) {
                databaseHelper = WzDatabaseHelper.getInstance(mApplicationContext);
            }
        }

        @Override
        public void run() {
            // Everything here runs on the handler thread. Catching Throwable keeps one failed
            // sync, such as a network error or a WzException, from escaping the Runnable on that
            // thread.
            try {
                //check user
                mUserInfo = getNtripUser();
                //check track
                if (null == mTrack) {
                    mTrack = initTrack(mSDKService);
                }
                //check version
                if (null == mVersionResult) {
                    mVersionResult = mSDKService.checkVersion(WzSdkSetting.getSdkVersion());
                }
                // With no NTRIP setting getNtripUser returns null, so such configurations always
                // report the network as disconnected.
                if (null != mUserInfo) {
                    //notify network connected
                    mWzNetworkManagerImpl.notifyNetworkChange(true);
                } else {
                    //notify network disconnected
                    mWzNetworkManagerImpl.notifyNetworkChange(false);
                }
                //start SDK algrom
                if (null == mOutLocationAlgorithm) {
                    startWzSDKAlgorithm(mApplicationContext, mWzSdkConfig);
                }
            } catch (Throwable e) {
                PopEventBus.debug(TAG + "# WzSDKAsyncTask #", e);
            }
        }
    }
    private Handler mHandler;
    private WzSDKAsyncTask wzSDKAsyncTask;
    /**
     * Static, so it is shared by all instances: the uploaders register with the one it holds when
     * they are created. close() sets it to null only while it holds this instance's own manager.
     */
    public static WzNetworkManagerImpl wzNetworkManagerImpl;
    /**
     * This instance's own manager, which its uploaders registered with.
     */
    private WzNetworkManagerImpl mWzNetworkManagerImpl;
    private POPClient mPOPClient;
    private SDKService mSDKService;
    private WzSdkConfig mWzSdkConfig;
    private UserInfo mUserInfo;
    private Track mTrack;
    private VersionResult mVersionResult;
    private WzDatabaseHelper databaseHelper;
    private WzSdkDataProviderImpl wzSdkDataProviderImpl;
    private WzSdkControllerListener mWzSdkControllerListener = null;

    public class WzSdkDataProviderImpl implements WzSdkDataProvider, WzNtripDataProvider {

        @Override
        public WzNtripSetting getWzNtripSetting() {
            // A ClassCastException is thrown here unless mWzSdkConfig is a WzChipDiffConfig.
            WzChipDiffConfig wzChipDiffConfig = (WzChipDiffConfig) mWzSdkConfig;
            return wzChipDiffConfig.getWzNtripSetting();
        }

        @Override
        public Track getTrack() {
            return mTrack;
        }

        @Override
        public ServerConfig getServerConfig() {
            // Until a version check succeeds, server settings come from the built-in defaults.
            if (null == mVersionResult) {
                VersionResult versionResult = getDefaultVersionResult();
                return versionResult.getServerConfig();
            }
            return mVersionResult.getServerConfig();
        }

        @Override
        public UserInfo getUserInfo() {
            return mUserInfo;
        }
    }

    private VersionResult getDefaultVersionResult() {
        // Parsed again on every call, so each caller gets its own object.
        String content = "{\n" +
                "    \"upgradeRequired\":false,\n" +
                "    \"serverVersion\":null,\n" +
                "    \"ServerConfig\":{\n" +
                "        \"needUploadLocation\":true,\n" +
                "        \"quickUploadLocationSecond\":10,\n" +
                "        \"slowUploadLocationSecond\":30,\n" +
                "        \"uploadLocationSecond\":60,\n" +
                "        \"needUploadLog\":true,\n" +
                "        \"uploadLogSecond\":60,\n" +
                "        \"uploadLogLevel\":\"DEBUG\",\n" +
                "        \"quickUploadMinDistance\":50.0,\n" +
                "        \"slowUploadMinDistance\":100.0\n" +
                "    }\n" +
                "}";
        return JSON.parseObject(content, VersionResult.class);
    }


    private void initialTasks() {
        mWzLogUpload = new WzLogUpload(mWzSdkConfig.getAppKey(), mSDKService, databaseHelper, wzSdkDataProviderImpl);
        mWzLocationUpload = new WzLocationUpload(mWzSdkConfig.getAppKey(), mSDKService, databaseHelper, wzSdkDataProviderImpl);

        // start SDK algrom
        startWzSDKAlgorithm(mApplicationContext, mWzSdkConfig);
    }

    /**
     * Returns null and clears nothing else when there is no NTRIP setting, as with a config other
     * than WzChipDiffConfig. A user is created only when none exists yet or its id is -1.
     */
    private UserInfo getNtripUser() {
        if (!(mWzSdkConfig instanceof WzChipDiffConfig)) {
            return null;
        }
        WzChipDiffConfig wzChipDiffConfig = (WzChipDiffConfig) mWzSdkConfig;
        WzNtripSetting wzNtripSetting = wzChipDiffConfig.getWzNtripSetting();
        if (wzNtripSetting == null) {
            return null;
        }
        if (null == mUserInfo || mUserInfo.getId() == -1) {
            UserInfoResult mUserInfoResult = mSDKService.createUser(
                    wzChipDiffConfig.getWzUserId()
                    , wzChipDiffConfig.getWzAppId()
                    , wzChipDiffConfig.getWzNtripUserType()
                    , wzChipDiffConfig.getBtAddr());
            mUserInfo = mUserInfoResult.getData();
        }

        // When a third-party setting is active, the setting keeps its own credentials and the
        // created user is not copied into it. Otherwise a missing user is an error.
        if (!wzNtripSetting.isStartThirdSetting() && null != mUserInfo) {
            wzNtripSetting.setUser(mUserInfo.getUserName());
            wzNtripSetting.setPassword(mUserInfo.getPassword());
            wzNtripSetting.setNtripUserId(mUserInfo.getId());
            ((WzChipDiffConfig) mWzSdkConfig).setWzNtripSetting(wzNtripSetting);
        } else if (!wzNtripSetting.isStartThirdSetting() && null == mUserInfo) {
            throw new WzException(WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT
                    , "locationTech=" + wzChipDiffConfig.getLocationTech());
        }
        return mUserInfo;
    }

    /**
     * Test if the system settings allow to use mock locations
     *
     * @return {@code true} if the system settings allow to use mock locations, {@code false} otherwise.
     */
    private boolean shouldMockLocation() {
        // The secure setting is read only when mock locations are enabled in the SDK config. "0"
        // means disallowed.
        return mWzSdkConfig.isEnableMockLocation() && !Settings.Secure.getString(mApplicationContext.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }

    /**
     * Unregister the mock location provider
     */
    private synchronized void removeTestProvider() {
        mLocationManager.removeTestProvider(LocationManager_TEST_PROVIDER);
        mUseTestProvider = false;
        PopEventBus.debug("Mock Location service was ended");
    }

    /**
     * Add the test provider to the location manager,determines mTimeout to enable or disable the test provider.
     */
    private synchronized void switchTestProvider() {
        //check if mock location enabled
        if (mLastKnownLocation == null || !shouldMockLocation()) {
            return;
        }

        //Determine gps location mTimeout to turn the mock location on or off
        if (mUseTestProvider) {  //turn off the mock location
            // Hysteresis on the age of the last fix, with TEST_PROVIDER_TIMEOUT_SECOND = 10, i.e.
            // 10 000 ms. An active mock provider is removed once the fix is older than that. An
            // inactive one is added only while the fix is younger. At exactly 10 000 ms neither
            // branch acts.
            if ((System.currentTimeMillis() - mLastKnownLocation.getTime()) > TEST_PROVIDER_TIMEOUT_SECOND * 1000) {
                long mTime = mLastKnownLocation.getTime();
                long cTime = System.currentTimeMillis();
                PopEventBus.debug("RemoveMOC   MOC Time "
                        + mTime + "|Current Time " + cTime
                        + "|IntervalTime " + (cTime - mTime));
                removeTestProvider();
            }
        } else { //turn on the mock location

            if ((System.currentTimeMillis() - mLastKnownLocation.getTime()) < TEST_PROVIDER_TIMEOUT_SECOND * 1000) {
                Boolean isNotSecurity = false;
                try {
                    // power requirement 1, accuracy 1
                    mLocationManager.addTestProvider(LocationManager_TEST_PROVIDER, false,
                            false, false, false, true, true, true, Criteria.POWER_LOW,
                            Criteria.ACCURACY_FINE);
                    long mTime = mLastKnownLocation.getTime();
                    long cTime = System.currentTimeMillis();
                    PopEventBus.debug("AddMOC   MOC Time "
                            + mTime + "|Current Time " + cTime
                            + "|IntervalTime " + (cTime - mTime));

                } catch (IllegalArgumentException e) {
                    Ulog.e(TAG, "Mock Location gps provider already exist", e);
                } catch (SecurityException e) {
                    PopEventBus.debug("SecurityException ", e);
                    isNotSecurity = true;
                }
                if (isNotSecurity) {
                    if (mUseTestProvider) {
                        removeTestProvider();
                    }
                } else {
                    mLocationManager.setTestProviderEnabled(LocationManager_TEST_PROVIDER, true);
                    PopEventBus.debug("Mock Location service was started");
                    mUseTestProvider = true;
                }

            }
        }
    }

    private int trackCount = 0;

    /**
     * 初始化Track
     */
    private Track initTrack(SDKService sdkService) {
        // trackCount is a field and is never reset, so the three attempts are shared across every
        // call. After three failures in total, later calls return null without contacting the
        // server.
        while (trackCount < 3) {
            try {
                Track track = new Track();
                // Without a created NTRIP user no track is requested, and this return does not
                // count as an attempt.
                if (mUserInfo == null || mUserInfo.getId() == -1) {
                    return null;
                }
                track.setTrackId(0L);
                track.setNtipUserId(mUserInfo.getId());
                track.setCreateTime(new Date());
                track.setAppKey(mWzSdkConfig.getAppKey());
                track.setAppUser(mWzSdkConfig.getAppUser());
                track.setDeviceId(mPOPClient.policy.deviceId);
                track.setOsVersion("Android" + Build.VERSION.RELEASE);
                track.setPhoneType(Build.MODEL);
                AppInfo appInfo = new AppInfo();
                appInfo.setAppVersionCode(PublicLib.getVersionCode(mApplicationContext));
                appInfo.setAppVersionName(PublicLib.getVersionName(mApplicationContext));
                appInfo.setAppPackageName(PublicLib.getAppPackageName(mApplicationContext));
                appInfo.setPhoneNumber(PublicLib.getPhoneNum(mApplicationContext));
                appInfo.setImei(PublicLib.getIMEI(mApplicationContext));

                track.setExtras(JSON.toJSONString(appInfo));

                track.setSdkVersion(WzSdkSetting.getSdkVersion());

                TrackResult trackResult = sdkService.createTrack(mWzSdkConfig.getAppKey(), mUserInfo.getId(), track);
                PopEventBus.debug("## --------------> createTrack  end   code:" + trackResult.getCode() + " msg: " + trackResult.getMessage() + "data:" + trackResult.getData());
                // Any exception from the call, the result check or the log line above counts as a
                // failed attempt, followed by a 1 s sleep on the calling thread.
                ServerResultChecker.checkResult(trackResult);
                return trackResult.getData();
            } catch (Exception e) {
                PopEventBus.debug("initTrack", e);
                trackCount++;
                WzUtils.sleepInMillis(1000);
            }
        }

        return null;
    }

    /**
     * 初始化POPClient
     */
    private void initPOPClient(String appKey, String appSecret) {
        // Cloned so the shared default policy is not modified by these per-instance settings.
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = appKey;
        policy.appSecret = appSecret;

        mPOPClient = new POPClient(mApplicationContext, policy);
    }

    /**
     * Common method for requestLocationUpdates and requestSingleUpdate
     *
     * @param minTime          The min mTime in millisecond
     * @param minDistance      The min distance in meters
     * @param outLocationListener The mock location listener
     * @param handler          the handler
     * @param extraMap         the extra
     */
    private void requestLocationUpdates(boolean onlyOnce, long minTime, float minDistance, WzOutLocationListener outLocationListener, Handler handler, Map<String, String> extraMap) {

        WzOutLocationRequest callbackEntity = new WzOutLocationRequest(onlyOnce, minTime, minDistance, outLocationListener, handler, extraMap);

        // One request per listener: registering the same listener again replaces its earlier
        // request. ConcurrentHashMap rejects a null listener with NullPointerException.
        mCallbackEntityMap.put(outLocationListener, callbackEntity);
    }

    /**
     * Register for location updates using the named provider, and a callback
     *
     * @param minTime          Minimum mTime interval between location updates, in milliseconds
     * @param minDistance      Minimum distance between location updates, in meters
     * @param outLocationListener A {@link WzOutLocationListener} whose {@link WzOutLocationListener#onLocationChanged(WzOutLocation)} method will be called
     *                            for each location update
     * @param handler          the handler
     * @param extraMap         Additional provider-specific information to be sent
     */
    @Override
    public void requestLocationUpdates(long minTime, float minDistance, WzOutLocationListener outLocationListener, Handler handler, Map<String, String> extraMap) {
        // A null config skips the app key check.
        if ((null != mWzSdkConfig) && (TextUtils.isEmpty(mWzSdkConfig.getAppKey()))) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }
        checkNotStopped();

        requestLocationUpdates(false, minTime, minDistance, outLocationListener, handler, extraMap);
    }

    /**
     * Register for a mock location update using a named provider and a single-shot location callback. The callback is invoked only once.
     *
     * @param outLocationListener The callback to receive mLocation updates for this request.
     */
    @Override
    public void requestSingleUpdate(WzOutLocationListener outLocationListener, Handler handler, Map<String, String> extraMap) {
        if ((null != mWzSdkConfig) && (TextUtils.isEmpty(mWzSdkConfig.getAppKey()))) {
            throw new WzException(WzException.ErrorEnum.ERROR_APPKEY);
        }
        checkNotStopped();

        // A one-shot request with zero interval and distance. notifyClient removes it after its
        // first delivery.
        requestLocationUpdates(true, 0, 0, outLocationListener, handler, extraMap);
    }

    /**
     * Removes the location updates of the given callback.
     * <p/>
     * <p>
     * Following this call, updates will no longer occur for this callback.
     * </p>
     *
     * @param outLocationListener Specifies the callback to remove.
     */
    @Override
    public void removeUpdates(WzOutLocationListener outLocationListener) {
        checkNotStopped();

        // Removing a listener that was never registered does nothing.
        mCallbackEntityMap.remove(outLocationListener);
    }

    /**
     * Gets the last known mock location which is LastKnownLocation
     *
     */
    @Override
    public WzOutLocation getLastKnownLocation() {
        checkNotStopped();
        // Null until the first fix arrives.
        return mLastKnownLocation;
    }

    /**
     * Method for inertial don't move.
     *
     * @param location the last location to initial
     */
    @Override
    public void initInertialForce(Location location) {
        checkNotStopped();

        WzOutLocation inertialLocation = new WzOutLocation(location);
        inertialLocation.setSolutionFlag(WzOutLocation.SolutionFlag.FORCEINERTIAL);
        onLocationChanged(inertialLocation);
    }

    /**
     * Method to get the SDK config
     */
    @Override
    public WzSdkConfig getWzSdkConfig() {
        return mWzSdkConfig;
    }

    /**
     * Give up for calculating the mLocation.
     */
    @Override
    public void close() {
        // Posted before anything is stopped.
        PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_STOP));

        //stop wzOutStep
        if (null != mOutLocationAlgorithm) {
            mOutLocationAlgorithm.stop();
        }
        //stop mWzLocationUpload
        if (null != mWzLocationUpload) {
            mWzLocationUpload.gracefullyStop();
        }
        //stop mWzLogUpload
        if (null != mWzLogUpload) {
            mWzLogUpload.gracefullyStop();
        }
        // Pending syncs are cancelled, the handler thread quit and the receiver unregistered once;
        // a second close() finds no receiver.
        if (null != myNetReceiver) {
            mHandler.removeCallbacks(wzSDKAsyncTask);
            handlerThread.quit();
            mApplicationContext.unregisterReceiver(myNetReceiver);
            myNetReceiver = null;
        }
        // Ends the checkSdkConfig loop within about one second; that thread then removes an active
        // test provider.
        mStopped = true;
        databaseHelper.insertSDKInfo("location_sdk", (mStopped + ""));
        if (wzNetworkManagerImpl == mWzNetworkManagerImpl) {
            wzNetworkManagerImpl = null;
        }
    }

    /**
     * Check the WzOutLocationManager is closed or not.
     */
    private void checkNotStopped() {
        if (mStopped) {
            throw new WzException(WzException.ErrorEnum.ERROR_WZ_LOCATION_MANAGER_CLOSED);
        }
    }

    /**
     * When the mLocation was changed, it will call this {@link #onLocationChanged} method, which also checks the mUseTestProvider every
     * mLocation update is necessary.
     *
     * @param location the mLocation changed
     */
    @Override
    public void onLocationChanged(WzOutLocation location) {
        // Same monitor as the synchronized switchTestProvider and removeTestProvider, so the test
        // provider cannot be added or removed between the mUseTestProvider check and the push
        // below.
        synchronized (this) {
            mLastKnownLocation = location;

            //inertial force don't move when stop.
            boolean isForceInertial = false;
            if (null != location.getSolutionFlag() && location.getSolutionFlag().getName() != null) {
                isForceInertial = location.getSolutionFlag().getName().equals(WzOutLocation.SolutionFlag.FORCEINERTIAL.getName());
            }

            notifyClient(location);

            // FORCEINERTIAL fixes from initInertialForce still reach clients and the event bus,
            // but are never published to the system provider.
            if (mUseTestProvider && !isForceInertial) {        //location transfer to MoC
                Location loc = location.toLocation(LocationManager_TEST_PROVIDER);
                // Status is marked AVAILABLE with the current time before every location is set.
                mLocationManager.setTestProviderStatus(LocationManager_TEST_PROVIDER, LocationProvider.AVAILABLE, null,
                        System.currentTimeMillis());
                mLocationManager.setTestProviderLocation(LocationManager_TEST_PROVIDER, loc);
                long uTime = loc.getTime();
                long cTime = System.currentTimeMillis();
                PopEventBus.debug("MOC To PhoneSYS   UTC Time "
                        + uTime + "|Current Time " + cTime
                        + "|IntervalTime " + (cTime - uTime)
                        + "|Latitude经度" + loc.getLatitude()
                        + "|Longitude纬度" + loc.getLongitude()
                        + "|速度" + loc.getSpeed()
                        + "|方向" + loc.getBearing());
                Ulog.d(TAG, "Test Location: " + location.getLatitude() + ", " + location.getLongitude());
            }
            //send location
            MessageEvent me = new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD, null, location);
            PopEventBus.getDefault().post(me);
        }
    }

    private void notifyClient(WzOutLocation location) {

        Iterator<Map.Entry<WzOutLocationListener, WzOutLocationRequest>> it = mCallbackEntityMap.entrySet().iterator();
        Ulog.d(TAG, "mCallbackEntityMap.size(): " + mCallbackEntityMap.size());
        while (it.hasNext()) {
            Map.Entry<WzOutLocationListener, WzOutLocationRequest> entry = it.next();

            WzOutLocationRequest locationRequest = entry.getValue();

            //each request gets its own copy of the location
            WzOutLocation wzOutLocation = (WzOutLocation) location.clone();
            // If a callback throws, the loop stops there and that request, even a one-shot one,
            // stays registered.
            locationRequest.onLocationChanged(wzOutLocation);

            //remove the request if its registered only once.
            if (locationRequest.isOnlyOnce()) {
                it.remove();
            }
        }
    }


    /**
     * When the mLocation status is changed,it will call the {@link #onStatusChanged}
     *
     * @param status the status changed
     */
    @Override
    public void onStatusChanged(int status) {

        Iterator<Map.Entry<WzOutLocationListener, WzOutLocationRequest>> it = mCallbackEntityMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<WzOutLocationListener, WzOutLocationRequest> entry = it.next();

            WzOutLocationRequest locationRequest = entry.getValue();
            // Status changes never remove one-shot requests.
            locationRequest.onStatusChanged(status);
        }
    }

    public void initialSdkController(Boolean enableClose) {
        if (null != enableClose && enableClose) {
            mWzSdkControllerListener = new WzSdkControllerListener() {
                @Override
                public void wzColseSdk() {
                    PopEventBus.debug("## Close SDK ##");
                    WzOutLocationManagerImpl.this.close();
                }
            };
        } else {
            mWzSdkControllerListener = null;
        }
    }

    /**
     * start SDK algrom
     */
    private void startWzSDKAlgorithm(Context context, WzSdkConfig wzSdkConfig) {
        switch (wzSdkConfig.getLocationTech()) {
            case GNSS://start gps loc service
                mOutLocationAlgorithm = new WzOutLocationGpsAlgorithm(mApplicationContext);
                break;
            case CHIP_DIFF://start inside loc service
                WzChipDiffConfig wzChipDiffConfig = (WzChipDiffConfig) wzSdkConfig;
                mOutLocationAlgorithm = new MagicBoxAlgorithm(mApplicationContext, wzChipDiffConfig, mWzSdkControllerListener);
                break;
            case RTK://start rtk loc service
                mOutLocationAlgorithm = new WzOutLocationRtkAlgorithm(mApplicationContext, (WzRtkConfig) wzSdkConfig, mWzSdkControllerListener);
                break;
            case RANDOM:
                mOutLocationAlgorithm = new WzOutLocationRandomAlgorithm(mApplicationContext);
                break;
            default:
                // Reached from the constructor through initialTasks(), so an unknown technology
                // makes construction fail.
                throw new WzException(WzException.ErrorEnum.ERROR_INVALID_PARAMETER, "locationTech=" + wzSdkConfig.getLocationTech());
        }
        // Registered before start() so that fixes produced once started reach this manager.
        mOutLocationAlgorithm.setWzOutLocationChangedCallback(this);
        try {
            mOutLocationAlgorithm.start();
            PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START));
        } catch (WzException ex) {
            Ulog.e(TAG, "mOutLocationAlgorithm.start() error", ex);
            PopEventBus.debug(ex);
        }
    }

    /**
     * check
     */
    private void checkSdkConfig() {
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls once per second until close() sets mStopped, then removes an active test
                // provider.
                while (!mStopped) {
                    WzUtils.sleepInMillis(1000);
                    if (mWzSdkConfig.isEnableMockLocation()) {
                        switchTestProvider();
                    }
                }
                if (mUseTestProvider) {
                    //remove the test provider
                    removeTestProvider();
                }
            }
        });
        newThread.start();
    }

    /**
     * 动态注册广播接受者
     */
    private void registerBroadCast() {
        //注册
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // myNetReceiver is a field initializer, so it is already set here even though it is
        // declared below. Instance initializers run before the constructor body.
        mApplicationContext.registerReceiver(myNetReceiver, mFilter);
    }

    /**
     * 网络状态改变的广播接收者
     */
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {
                    // Only the first connectivity broadcast after registration runs the task at
                    // once. Later "available" broadcasts wait 2 * 60 * 1000 = 120 000 ms. Each
                    // broadcast posts again without removing earlier posts, so the task may be
                    // queued more than once; it skips any step whose result already exists.
                    if (isFirstStart) {
                        mHandler.post(wzSDKAsyncTask);
                    } else {
                        mHandler.postDelayed(wzSDKAsyncTask, 2 * 60 * 1000);
                    }
                } else {
                    // On loss of network, pending syncs are cancelled and the network manager is
                    // told it is down. The algorithm is still started if none exists yet, so
                    // positioning does not wait for connectivity.
                    mHandler.removeCallbacks(wzSDKAsyncTask);
                    mWzNetworkManagerImpl.notifyNetworkChange(false);
                    //start WzSDKAlgorithm
                    if (null == mOutLocationAlgorithm) {
                        startWzSDKAlgorithm(mApplicationContext, mWzSdkConfig);
                    }
                }
                // Cleared after any connectivity broadcast, including a disconnected one. After
                // the first broadcast, a reconnect always takes the delayed path.
                isFirstStart = false;
            }
        }
    };
}
