/*
 * Buffers device positions in the T_WAY_POINT SQLite table and uploads them to the server in
 * batches. onEvent receives location events, turns each location into Waypoint JSON, drops points
 * that are both too soon and too close to the last stored one, and inserts the rest.
 * onNetworkChanged fetches the track, user and server config from the data provider, then starts
 * or stops the upload task on its own handler thread. The task repeatedly drains the table 20 rows
 * at a time, sends each batch through SDKService.addWaypoints and deletes it. gracefullyStop ends
 * the loop, quits the thread and leaves the event bus.
 */
package com.cyrenex.android.location.impl;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import net.sf.marineapi.nmea.util.GpsFixQuality;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.db.Record;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.common.vo.UserInfo;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.cyrenex.android.location.api.outloc.WzSdkDataProvider;
import com.cyrenex.android.location.impl.outloc.WzOutLocationManagerImpl;
import com.cyrenex.android.location.impl.rpc.SDKService;
import org.greenrobot.eventbus.Subscribe;
import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uploading only starts from onNetworkChanged. If no network manager exists when the constructor
 * runs, the callback is never registered here and the task is never posted.
 */
public class WzLocationUpload implements NetworkChangedCallback {
    private static final String TAG = "WzLocationUpload";

    // 以下三个成员变量赋值入口仅限onNetworkChanged
    private Track mTrack; // 追踪id，从wzSdkDataProvider获取

    /**
     * A user id of -1 counts as no user. uploadRecords returns early for it, and onNetworkChanged
     * will not start the task.
     */
    private UserInfo mUserInfo; // 用户信息，从wzSdkDataProvider获取

    /**
     * Stays null until the first network callback succeeds in fetching it. The task is started
     * only once it is non-null, which lets the loop's sleep read it without a null check.
     */
    private ServerConfig mServerConfig;

    private WzDatabaseHelper mDatabaseHelper;

    private WzLocationUploadTask wzLocationUploadTask;

    private SDKService mSDKService; // 网络服务

    private HandlerThread handlerThread;

    private Handler mHandler = null;// 位置上传任务用的Handler

    /**
     * Holds the last location inserted, not the last one received. Throttled points do not replace
     * it, so the next point is compared against the last stored one.
     */
    private WzOutLocation mLastLocation;

    /**
     * Read only to choose the placeholder track id while mTrack is null: 0 when online and -1 when
     * offline.
     */
    private boolean isNetAvailable;

    private String appKey;

    /**
     * 数据来源
     */
    private WzSdkDataProvider wzSdkDataProvider;

    public WzLocationUpload(String _appKey, SDKService sdkService, WzDatabaseHelper databaseHelper,
            WzSdkDataProvider wzSdkDataProvider) {
        this.mDatabaseHelper = databaseHelper;
        this.mSDKService = sdkService;
        this.appKey = _appKey;
        this.wzSdkDataProvider = wzSdkDataProvider;
        this.wzLocationUploadTask = new WzLocationUploadTask();
        if (null != WzOutLocationManagerImpl.wzNetworkManagerImpl) {
            WzOutLocationManagerImpl.wzNetworkManagerImpl.registerNetworkChangedCallback(this);
        }
        // The task blocks in Thread.sleep inside its loop, so it runs on this dedicated looper
        // rather than on the thread that posts it. The thread must be started before getLooper
        // returns a usable looper.
        handlerThread = new HandlerThread("WzLocationUpload");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        // Registration is what routes location events to onEvent on this instance.
        PopEventBus.getDefault().register(this);
    }

    /**
     * Clearing the flag ends a running loop after its current sleep. removeCallbacks only drops a
     * start that has not yet run; quitting the thread drops any later one.
     */
    public void gracefullyStop() {
        this.wzLocationUploadTask.isRunnable = false;
        mHandler.removeCallbacks(this.wzLocationUploadTask);
        handlerThread.quit();
        PopEventBus.getDefault().unregister(this);
    }

    /**
     * 转换为Waypoint的JSON
     */
    private String transformWaypointJson(WzOutLocation location) {
        // A null result makes onEvent drop the location, because TextUtils.isEmpty treats null as
        // empty.
        if (null == location.getExtraMap()) {
            return null;
        }
        // Without a fix quality the type stays INVALID's integer. GpsFixQuality.valueOf needs the
        // exact enum constant name, and any other non-blank string throws
        // IllegalArgumentException, which propagates out of onEvent.
        int fixType = GpsFixQuality.INVALID.toInt();
        String fixQuality = location.getExtraMap().get(WzOutLocation.FIX_QUALITY);
        if (StringUtils.isNotBlank(fixQuality)) {
            fixType = GpsFixQuality.valueOf(fixQuality).toInt();
        }
        int numOfSatellites = WzUtils
                .toInt(location.getExtraMap().get(WzOutLocation.SATELLITES_IN_USE));
        int beidouNum = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.BEIDOU_IN_USE));
        int cn0GreatThan40 = WzUtils
                .toInt(location.getExtraMap().get(WzOutLocation.CN0_GREAT_THAN_40));
        double bandDagree = WzUtils
                .toDouble(location.getExtraMap().get(WzOutLocation.HORIZONTAL_DILUTION));
        int diff = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.DGPS_AGE));
        String diffFixRate = location.getExtraMap().get(WzOutLocation.QUALITY_FLAG);
        String pntType = location.getExtraMap().get(WzOutLocation.ERROR_FLAG);
        int pntAngle = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.GNSS_CPU));
        int insCpu = WzUtils.toInt(location.getExtraMap().get(WzOutLocation.INS_CPU));
        int secondSatellitesInLock = WzUtils
                .toInt(location.getExtraMap().get(WzOutLocation.LIVE_COUNT));

        // Missing ids are written as placeholders so they can be filled in at upload time. The
        // user id becomes 0, and the track id becomes 0 when online or -1 when offline.
        // uploadRecords later replaces zeros with current values but keeps -1. new Date() stamps
        // when the point was stored, alongside the location's own time.
        Waypoint waypoint = new Waypoint(null == mUserInfo ? 0L : mUserInfo.getId(),
                null == mTrack ? (isNetAvailable ? 0 : -1) : mTrack.getTrackId(),
                location.getTime(), location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getSpeed(), location.getBearing(), new Date(),
                fixType, numOfSatellites, beidouNum, cn0GreatThan40, bandDagree, diff, diffFixRate,
                pntType, pntAngle, insCpu, secondSatellitesInLock);
        return JSON.toJSONString(waypoint);
    }

    public class WzLocationUploadTask implements Runnable {
        /**
         * Volatile because the network callback and gracefullyStop write it from other threads
         * while the loop reads it on the handler thread.
         */
        public volatile boolean isRunnable = false;

        @Override
        public void run() {
            while (isRunnable) {
                try {
                    // read waypoints from SQLLite;
                    List<Record> records = mDatabaseHelper.selectRecords("T_WAY_POINT", 20);
                    // Keeps taking batches of up to 20 until a select returns nothing. A backlog
                    // of 45 rows therefore goes out as 20, 20 and then 5.
                    while (null!=records && records.size() > 0) {
                        try {
                            // transform and upload records
                            uploadRecords(records);
                            PopEventBus.getDefault()
                                    .post(new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD_SUCCESS));
                        } catch (Exception e) {
                            PopEventBus.debug("Error happens when uploadIfNeed records to backend.", e);
                        } finally {
                            // remove waypoints from SQLLite;
                            mDatabaseHelper.deleteRecords("T_WAY_POINT", records);
                        }
                        records = mDatabaseHelper.selectRecords("T_WAY_POINT", 20);
                    }
                } catch (Exception ex) {
                    PopEventBus.debug("report device location to server failed.", ex);
                    PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD_FAILURE));
                }
                try {
                    // The interval is uploadLocationSecond converted to milliseconds, so 5 gives
                    // 5000 ms. An interrupt is only printed, and the loop keeps going while
                    // isRunnable is true.
                    Thread.sleep(mServerConfig.getUploadLocationSecond() * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 上传记录，缺失的轨迹id和用户id用当前值补全
    public void uploadRecords(List<Record> records) throws InterruptedException {
        // Returning here without sending still counts as success to run, which then posts the
        // success event and deletes the batch.
        if (null == mTrack || null == mUserInfo || mUserInfo.getId() == -1) {
            return;
        }
        List<Waypoint> waypoints = new ArrayList<>();
        for (Record record : records) {
            Ulog.d(TAG, "read from SQLite: " + record.jsonValue);
            Waypoint waypoint = JSON.parseObject(record.jsonValue, Waypoint.class);
            // Fills the zero placeholders written by transformWaypointJson with the now-known
            // track and user. A -1 track id from offline storage is kept.
            if (0 == waypoint.getTrackId()) {
                waypoint.setTrackId(mTrack.getTrackId());
            }
            if (0 == waypoint.getNtripUserId()) {
                waypoint.setNtripUserId(mUserInfo.getId());
            }
            waypoints.add(waypoint);
        }
        // Sized to the list so toArray fills this array instead of allocating a new one.
        Waypoint[] wpoints = new Waypoint[waypoints.size()];
        Ulog.d(TAG, JSON.toJSONString(waypoints));
        Result result = mSDKService.addWaypoints(appKey, mUserInfo.getId(), mTrack.getTrackId(),
                waypoints.toArray(wpoints));
        // Any exception from this check reaches the inner catch in run, where it is logged and the
        // batch is still deleted.
        WzUtils.checkNetworkAndServerError(result);
    }

    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // Only TYPE_LOCATION_UPLOAD is handled here; every other event type falls through the
        // switch unchanged.
        switch (messageEvent.getType()) {
        case EventTypeConstants.TYPE_LOCATION_UPLOAD:
            // The extra must be a WzOutLocation, otherwise the cast throws.
            WzOutLocation location = (WzOutLocation) messageEvent.getExtra();
            String wpJson = transformWaypointJson(location);
            if (TextUtils.isEmpty(wpJson)) {
                return;
            }
            boolean isDurationTooShort = false;
            boolean isDistanceTooShort = false;
            if (null != mLastLocation && null != mLastLocation.getExtraMap()
                    && null != location.getExtraMap() && null != mServerConfig) {
                String lastFixQuality = mLastLocation.getExtraMap()
                        .get(WzOutLocation.FIX_QUALITY);
                String currentFixQuality = location.getExtraMap().get(WzOutLocation.FIX_QUALITY);
                // Throttling only compares positions whose fix quality matches the last stored
                // one, so a change of fix state is always stored, and needs the server config, so
                // nothing is dropped before the first network callback. DGPS uses the slow
                // thresholds, every other state the quick ones.
                if (null != lastFixQuality && lastFixQuality.equals(currentFixQuality)) {// 差分状态一致才判断上传时间和距离跳变
                    if (lastFixQuality.equals(GpsFixQuality.DGPS.name())) {// 第一层判断，差分状态
                        // A point is dropped only when it is both too soon and too close. For
                        // example, with a slow interval of 10 seconds and a minimum distance of 5,
                        // a point 4 seconds and 2 units away is ignored. A point 12 seconds later
                        // is stored whatever its distance.
                        isDurationTooShort = (location.getTime()
                                - mLastLocation.getTime() < mServerConfig
                                        .getSlowUploadLocationSecond() * 1000L);
                        isDistanceTooShort = (location.distanceTo(mLastLocation) < mServerConfig
                                .getSlowUploadMinDistance());
                        if (isDurationTooShort && isDistanceTooShort) {
                            Ulog.i(TAG, "ignore waypoint, " + location.getTime() + ": " + wpJson);
                            return;
                        }
                    } else {
                        isDurationTooShort = (location.getTime()
                                - mLastLocation.getTime() < mServerConfig
                                        .getQuickUploadLocationSecond() * 1000L);
                        isDistanceTooShort = (location.distanceTo(mLastLocation) < mServerConfig
                                .getQuickUploadMinDistance());
                        if (isDurationTooShort && isDistanceTooShort) {
                            Ulog.i(TAG, "ignore waypoint, " + location.getTime() + ": " + wpJson);
                            return;
                        }
                    }
                }
            }
            Ulog.d(TAG, "insert waypoint, " + location.getTime() + ": " + wpJson);
            // The last location is updated only after a successful insert, so a dropped point
            // never moves the throttling baseline.
            mDatabaseHelper.insertRecord("T_WAY_POINT", wpJson);
            mLastLocation = location;
            break;
        }
    }

    // 网络变化时从wzSdkDataProvider重新获取数据
    @Override
    public void onNetworkChanged(boolean isNetConnect) {
        isNetAvailable = isNetConnect;
        // Each value is fetched only while it is null. Once set, later changes in the provider are
        // not picked up here.
        if (null == mServerConfig) {
            mServerConfig = wzSdkDataProvider.getServerConfig();
        }
        if (null == mTrack) {
            mTrack = wzSdkDataProvider.getTrack();
        }
        if (null == mUserInfo) {
            mUserInfo = wzSdkDataProvider.getUserInfo();
        }
        if (isNetConnect) {
            // When online but data is still missing, the method returns without starting the task,
            // and the next network callback tries again.
            if (null == mTrack || null == mUserInfo || (mUserInfo.getId() == -1)
                    || null == mServerConfig) {
                return;
            }
            this.wzLocationUploadTask.isRunnable = true;
            // The handler has a single thread, so a second post made while a loop is running waits
            // in the queue and starts only after that loop ends.
            mHandler.postDelayed(this.wzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
        } else {
            // Clearing the flag ends a running loop after its current sleep, and removeCallbacks
            // drops a start that is still pending.
            this.wzLocationUploadTask.isRunnable = false;
            mHandler.removeCallbacks(this.wzLocationUploadTask);
        }
    }

}
