/*
 * Periodically uploads network-traffic totals for the current track id from the local database to
 * the server, then deletes the uploaded rows. Each constructor starts a dedicated HandlerThread,
 * and a single self-rescheduling WzNetworkFlowUploadTask runs on its Handler every
 * getUploadLogSecond() seconds. Each run builds up to four NetworkFlow entries through
 * addNetworkFlow, sends them through mShadowService, and deletes the track's rows only after the
 * result check passes. startUpLoader and cancelUpLoader add or remove the pending task, and quit
 * sets isExit and stops the looper so the task stops rescheduling.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.rpc.dto.NetworkFlow;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.sdk.magicbox.ServerResultChecker;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class WzNetworkFlowUploader extends BaseDataUploader {

    private static final String TAG ="WzNetworkFlowUploader";

    private HandlerThread handlerThread;
    private Handler mHandler;

    private WzNetworkFlowUploadTask mWzNetworkFlowUploadTask;

    private String mDeviceId;
    private long   mTrackId;
    /**
     * Static, so all instances share it; it only ever holds the entry most recently built by
     * addNetworkFlow, while the upload list keeps its own references.
     */
    private static NetworkFlow mNetworkFlow;
    /**
     * Set only by quit; the task checks it both before uploading and before posting itself again.
     */
    private boolean isExit;

    /**
     * The first upload is posted one interval later only if the network is available at
     * construction time; otherwise nothing is queued until startUpLoader is called.
     */
    public WzNetworkFlowUploader(Context context, String wzAppKey, String wzAppSecret,
                                 long trackId, String deviceId, WzSdkType sdkType) {
        super(context, wzAppKey, wzAppSecret, deviceId, sdkType.name());
        mTrackId = trackId;
        mDeviceId = deviceId;
        handlerThread = new HandlerThread("WzNetworkFlowUploader");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzNetworkFlowUploadTask = new  WzNetworkFlowUploadTask();
        if(NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }


    /**
     * Same setup as the constructor above, but the base class receives serverConfig instead of the
     * SDK type name.
     */
    public WzNetworkFlowUploader(Context context, String wzAppKey, String wzAppSecret,
                                 long trackId, String deviceId, WzSdkType sdkType, ServerConfig serverConfig) {
        super(context, wzAppKey, wzAppSecret, deviceId, serverConfig);
        mTrackId = trackId;
        mDeviceId = deviceId;
        handlerThread = new HandlerThread("WzNetworkFlowUploader");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mWzNetworkFlowUploadTask = new  WzNetworkFlowUploadTask();
        if(NetworkManager.getIntance().isNetworkAvailable()) {
            startUpLoader();
        }
    }

    public class WzNetworkFlowUploadTask implements Runnable {

        @Override
        public void run() {
            // A track id of 0 disables uploading, but the task still reschedules itself below.
            if (0L != mTrackId && ! isExit) {
                try {
                    List<Long> trackIds = mWzDBHelper.getDistinctTracksForNetworkFlow();
                    if (null != trackIds && trackIds.size() > 0) {
                        ArrayList<NetworkFlow> flowList = new ArrayList<>();
                        // Only rows of the current mTrackId are collected; rows of other track ids
                        // found in the database stay there untouched.
                        for (long trackId : trackIds) {
                            if (trackId == mTrackId) {
                                // One timestamp is shared by all four entries of this upload.
                                long lastTime = System.currentTimeMillis();
                                addNetworkFlow(trackId, NetworkFlowType.IN_NTRIP.name(), flowList, lastTime);
                                addNetworkFlow(trackId, NetworkFlowType.OUT_NTRIP.name(), flowList, lastTime);
                                addNetworkFlow(trackId, NetworkFlowType.IN.name(), flowList, lastTime);
                                addNetworkFlow(trackId, NetworkFlowType.OUT.name(), flowList, lastTime);
                            }
                        }

                        if (null != flowList && flowList.size() > 0) {
                            Result result = mShadowService.uploadNetworkFlows(flowList);
                            Ulog.d(TAG, result.getCode() + "_" + result.getMessage());
                            // If this check or the upload throws, control jumps to the catch
                            // blocks, the delete below is skipped, and the same rows are counted
                            // again on the next run.
                            ServerResultChecker.checkResult(result);
                            //uplaod success, delete the data from database.
                            for (long trackId : trackIds) {
                                if (trackId == mTrackId) {
                                    mWzDBHelper.deleteFlowsByTrackId(trackId);
                                }
                            }
                        }
                    }
                } catch (WzException e) {
                    PopEventBus.debug("report log to server failed. " + e.getCode() + "-" + e.getMessage());
                } catch (Exception e) {
                    PopEventBus.debug("report device location to server failed.", e);
                }
            }

            // call again after uploadLogSecond seconds
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
            if(! isExit) {
                mHandler.postDelayed(mWzNetworkFlowUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
            }
        }
    }


    /**
     * Reads the total size stored for one track id and flow type, and appends an entry only when
     * that total is positive, so a type with no traffic is left out of the upload.
     */
    private void addNetworkFlow(long trackId, String flowType, List<NetworkFlow> networkFlows,long lastTime){

        long countFlowSize  = mWzDBHelper.countFlowSize(trackId, flowType);
        if (countFlowSize > 0) {
            mNetworkFlow = new NetworkFlow(mAppKey, mDeviceId, trackId,
                    lastTime, flowType, countFlowSize, null);
            networkFlows.add(mNetworkFlow);
        }
    }


    @Override
    protected void startUpLoader() {
        // Clears any pending run before posting, so repeated calls restart the delay instead of
        // queuing parallel runs.
        if (null != mWzNetworkFlowUploadTask) {
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
            mHandler.postDelayed(
                    mWzNetworkFlowUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
        }
    }

    @Override
    protected void cancelUpLoader() {
        if(null != mHandler) {
            mHandler.removeCallbacks(mWzNetworkFlowUploadTask);
        }
    }

    @Override
    public void quit() {
        // The flag is set first so a run already in progress does not post itself again; removing
        // all messages and quitting the looper then ends the worker thread.
        isExit = true;
        NetworkManager.getIntance().unregisterCallback(this);
        if(null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
        }
    }
}
