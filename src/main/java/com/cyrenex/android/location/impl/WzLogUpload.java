/*
 * Collects cloud log entries and network traffic totals from event bus messages into SQLite, then
 * uploads them in batches from a background handler thread. onEvent writes rows to the T_CLOUD_LOG
 * table or to the network-flow store. onNetworkChanged loads server config, track and user from
 * the data provider. Once the network is up and all three are ready, it posts WzLogUploadTask
 * after the configured delay. On its own thread the task drains T_CLOUD_LOG 100 rows at a time
 * through uploadRecords, sends per-track flow totals, then sleeps for the same interval. Losing
 * the network or calling gracefullyStop clears the run flag so the loop exits.
 */
package com.cyrenex.android.location.impl;

import android.os.Handler;
import android.os.HandlerThread;

import com.qx.wz.pop.rpc.result.Result;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WzLogUpload implements NetworkChangedCallback{

	private static final String TAG = "WzLogUpload";
	
	private String appKey;
	private SDKService mSDKService;
	private UserInfo mUserInfo;
	private Track mTrack;
	private ServerConfig mServerConfig;
	private WzDatabaseHelper mDatabaseHelper;
	private WzSdkDataProvider wzSdkDataProvider;
	private WzLogUploadTask wzLogUploadTask;
	private HandlerThread  handlerThread;
	private Handler mHandler = null;
	/**
	 * Last value passed to onNetworkChanged; selects -1 instead of 0 as the track id for logs
	 * written while no track is known.
	 */
	private boolean isNetAvailable;
	
	public WzLogUpload(String appKey,SDKService sdkService,WzDatabaseHelper databaseHelper,WzSdkDataProvider wzSdkDataProvider){
		this.mSDKService = sdkService;
		this.mDatabaseHelper = databaseHelper;
		this.appKey = appKey;
		this.wzSdkDataProvider = wzSdkDataProvider;
		this.wzLogUploadTask = new WzLogUploadTask();
		// Without a network manager no callback is registered, so onNetworkChanged never runs and
		// the upload task is never posted.
		if(null != WzOutLocationManagerImpl.wzNetworkManagerImpl) {
		    WzOutLocationManagerImpl.wzNetworkManagerImpl.registerNetworkChangedCallback(this);
	    }
		
		handlerThread =new HandlerThread(TAG);
		handlerThread.start();
		// The handler is bound to the new thread's looper, so the posted task and its sleeps run
		// off the caller's thread.
		mHandler = new Handler(handlerThread.getLooper());
		
		PopEventBus.getDefault().register(this);
	}
	
	/**
	 * Clearing the flag ends a running loop only after its current sleep; removeCallbacks drops
	 * just a post that has not started yet, and quitting the thread any later one.
	 */
	public void gracefullyStop(){
		wzLogUploadTask.isRunnable = false;
		mHandler.removeCallbacks(wzLogUploadTask);
		handlerThread.quit();
		PopEventBus.getDefault().unregister(this);
	}
	
	public class WzLogUploadTask implements Runnable {
        
		/**
		 * Written by the network callback and gracefullyStop and read by the loop on the handler
		 * thread, hence volatile; the loop checks it only between cycles.
		 */
		public volatile boolean isRunnable;

		@Override
		public void run() {
			while(isRunnable){
				try {
					// Batches hold at most 100 rows. Each batch is deleted only after
					// uploadRecords returns, so an exception from the upload leaves the batch in
					// the table for the next cycle.
					List<Record> list = mDatabaseHelper.selectRecords("T_CLOUD_LOG", 100);
					if (list.size() != 0) {
						while (list.size() > 0) {
							uploadRecords(list);
							mDatabaseHelper.deleteRecords("T_CLOUD_LOG", list);
							list = mDatabaseHelper.selectRecords("T_CLOUD_LOG", 100);
						}
					}
				} catch (Exception e) {
					PopEventBus.debug("report log to server failed.", e);
				}
				try {
					uploadNetworkflow();
				} catch (Exception e) {
					PopEventBus.debug("report log to server failed.", e);
				}
				try {
					// Waits uploadLogSecond seconds, converted to milliseconds with a long
					// multiply, e.g. 30 becomes 30000.
					Thread.sleep(mServerConfig.getUploadLogSecond() * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
		}
    }

	/**
	 * Collapses duplicate entries. The first sort puts entries with the same track id, code and
	 * message next to each other, oldest first. Each later duplicate is removed and adds one to
	 * the kept entry's count. Example: three entries with count 1 for the same track, code and
	 * message at times t1, t2, t3 leave one entry at t1 with count 3. The final sort restores
	 * creation-time order.
	 */
	private void merge(List<CloudLog> cloudLogs) throws InterruptedException {
		Collections.sort(cloudLogs, new Comparator<CloudLog>() {
			@Override
			public int compare(CloudLog o1, CloudLog o2) {
				if (o1.getTrackId() != o2.getTrackId()) {
					return Long.compare(o1.getTrackId(), o2.getTrackId());
				} else if (!o1.getCode().equals(o2.getCode())) {
					return o1.getCode().compareTo(o2.getCode());
				} else if (!o1.getMessage().equals(o2.getMessage())) {
					return o1.getMessage().compareTo(o2.getMessage());
				} else {
					return o1.getCreateTime().compareTo(o2.getCreateTime());
				}
			}
		});
		Iterator<CloudLog> iterator = cloudLogs.iterator();
		CloudLog cloudLog = null;
		while (iterator.hasNext()) {
			if (cloudLog == null) {
				cloudLog = iterator.next();
			} else {
				CloudLog current = iterator.next();
				if (cloudLog.getTrackId() == current.getTrackId()
						&& cloudLog.getCode().equals(current.getCode())
						&& cloudLog.getMessage().equals(current.getMessage())) {
					cloudLog.setCount(cloudLog.getCount() + 1);
					iterator.remove();
				} else {
					cloudLog = current;
				}
			}
		}
		Collections.sort(cloudLogs, new Comparator<CloudLog>() {
            @Override
            public int compare(CloudLog o1, CloudLog o2) {
                return o1.getCreateTime().compareTo(o2.getCreateTime());
            }
        });
	}
	
	/**
	 * Does nothing unless track and user are loaded and the user id is not -1. Entries stored with
	 * track id 0 or user id 0 are filled from the current track and user. A null message becomes
	 * an empty string so merge can compare messages with equals. The merged batch goes in one
	 * addCloudLog call, and a null result or a non-zero code throws.
	 */
	public void uploadRecords(List<Record> records) throws InterruptedException {
		if(null != mTrack && null != mUserInfo && mUserInfo.getId()!=-1 ){
			List<CloudLog> cloudLogList = new ArrayList<CloudLog>();
			for (Record record : records) {
				Ulog.d(TAG, "read from SQLite: " + record.jsonValue);
				CloudLog cloud = JSON.parseObject(record.jsonValue, CloudLog.class);
				if (cloud.getTrackId() == 0L) {
                    cloud.setTrackId(mTrack.getTrackId());
                }
                if (cloud.getNtripUserId() == 0L) {
                    cloud.setNtripUserId(mUserInfo.getId());
                }
                if (cloud.getMessage() == null) {
                    cloud.setMessage("");
                }
				cloudLogList.add(cloud);
			}
			
			merge(cloudLogList);
			
			CloudLog[] cloudLogs = new CloudLog[cloudLogList.size()];
			
			Ulog.d(TAG, JSON.toJSONString(cloudLogList));
			Result result = mSDKService.addCloudLog(appKey, mUserInfo.getId(), mTrack.getTrackId(), cloudLogList.toArray(cloudLogs));
			WzUtils.checkNetworkAndServerError(result);
		}
	}
	
    /**
     * Gathers totals for every stored track across the methods IN_NTRIP, OUT_NTRIP, IN and OUT and
     * sends them in one addNetworkFlow call. Returns true when at least one non-zero total was
     * found.
     */
    private boolean uploadNetworkflow() {
        List<NetworkFlow> networkFlows = new ArrayList<NetworkFlow>();
        boolean flag = false;
        List<Long> list = mDatabaseHelper.selectNetworkFlowTracks();
        if (list.size() > 0) {
            for (Long trackId : list) {
                prepareNetworkFlowList(trackId, "IN_NTRIP",networkFlows);
                prepareNetworkFlowList(trackId, "OUT_NTRIP", networkFlows);
                prepareNetworkFlowList(trackId, "IN", networkFlows);
                prepareNetworkFlowList(trackId, "OUT", networkFlows);
            }
            if (networkFlows.size() > 0) {
                NetworkFlow[] networkFlowArray = new NetworkFlow[networkFlows.size()];
                Ulog.d(TAG, JSON.toJSONString(networkFlows));
                if(null != mTrack && null != mUserInfo && mUserInfo.getId()!=-1 ){
                    Result result = mSDKService.addNetworkFlow(appKey, mUserInfo.getId(), mTrack.getTrackId(), networkFlows.toArray(networkFlowArray));
                    WzUtils.checkNetworkAndServerError(result);
                }
                flag = true;
            }
            // report success,delete networkflow
            for (Long trackId : list) {
                // Deletion follows the send. A null result or server error thrown by
                // checkNetworkAndServerError therefore skips it, and the rows are counted again in
                // the next cycle.
                mDatabaseHelper.deleteNetworkFlow(trackId);
            }
        }
        return flag;
    }
    
    /**
     * Adds one entry per track and method, holding the stored total and stamped with the current
     * time; a total of zero adds nothing. Rows stored under 0, before the track existed, are
     * reported under the current track.
     */
    private void prepareNetworkFlowList(long trackId,String method,List<NetworkFlow> networkFlows){
        
        long flowSize = mDatabaseHelper.countNetworkFlow(trackId, method);
        if (flowSize > 0) {
        	long userId = mDatabaseHelper.getUserIdFromNetworkFlow(trackId, method);
        	Ulog.d(TAG," ## prepareNetworkFlowList  ##    "+userId);
            networkFlows.add(new NetworkFlow(userId,method, flowSize, trackId == 0L ? mTrack.getTrackId() : trackId, new Date()));
        }
    }
    
    private void generateCloudLog(String code, String message){
    	// Entries start with count 1. The track id is the current track's, or 0 with network but
    	// no track, or -1 with neither; uploadRecords later replaces only 0 with the track id.
    	CloudLog cloudLog = new CloudLog(null == mUserInfo ? 0L : mUserInfo.getId(), code, 1, message,null == mTrack ? !isNetAvailable ? -1 : 0 : mTrack.getTrackId(), new Date());
    	String recordStr = JSON.toJSONString(cloudLog);
		Ulog.d(TAG, "write to SQLite: " + recordStr);
		mDatabaseHelper.insertRecord("T_CLOUD_LOG", recordStr);
    }
    
	@Subscribe
	public void onEvent(MessageEvent event){
		// Type 10 carries a ready CloudLog in its extra, whose track id is overwritten by the same
		// rule generateCloudLog uses. Each typed event below becomes a log with only a code.
		if (event.getType() == 10) {
			CloudLog cloudLog = (CloudLog) event.getExtra();
			cloudLog.setTrackId(null == mTrack ? !isNetAvailable ? -1 : 0 : mTrack.getTrackId());
		    String recordStr = JSON.toJSONString(cloudLog);
			Ulog.d(TAG, "insert to SQLite: " + recordStr);
			mDatabaseHelper.insertRecord("T_CLOUD_LOG", recordStr);
		} else if (event.getType() == EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START) {
		    generateCloudLog(LogCodeEnum.TYPE_OUT_LOCATION_MANAGER_START.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_STOP) {
		    generateCloudLog(LogCodeEnum.TYPE_OUT_LOCATION_MANAGER_STOP.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_CONNECTING_BY_USER) {
		    generateCloudLog(LogCodeEnum.BLUETOOTH_CONNECTING_BY_USER.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_USER) {
		    generateCloudLog(LogCodeEnum.BLUETOOTH_CONNECTED_BY_USER.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTING_BY_USER) {
		    generateCloudLog(LogCodeEnum.BLUETOOTH_DISCONNECTING_BY_USER.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTED_BY_USER) {
		    generateCloudLog(LogCodeEnum.BLUETOOTH_DISCONNECTED_BY_USER.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_RECONNECTING_BY_SYS) {
		    generateCloudLog(LogCodeEnum.BLUETOOTH_RECONNECTING_BY_SYS.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_SYS) {
		    generateCloudLog(LogCodeEnum.BLUETOOTH_CONNECTED_BY_SYS.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_NTRIP_ICY_200_OK) {
		    generateCloudLog(LogCodeEnum.NTRIP_ICY_200_OK.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_NTRIP_SOURCETABLE_200_OK) {
		    generateCloudLog(LogCodeEnum.NTRIP_SOURCETABLE_200_OK.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_NTRIP_UNAUTHORIZED) {
		    generateCloudLog(LogCodeEnum.NTRIP_UNAUTHORIZED.getCode(), "");
		} else if (event.getType() == EventTypeConstants.TYPE_NTRIP_UNKNOWN_ERROR) {
		    generateCloudLog(LogCodeEnum.NTRIP_UNKNOWN_ERROR.getCode(), "");
		} else if (event.getType() == 11) {
			// Type 11 stores a traffic amount. The message is the method name, and the extra is
			// parsed as a long through its string form, so a non-numeric extra throws
			// NumberFormatException. A missing user or track is stored as 0.
			mDatabaseHelper.insertNetworkFlow(null == mUserInfo ? 0L : mUserInfo.getId(),null == mTrack ? 0L : mTrack.getTrackId() , event.getMessage(), Long.valueOf(event.getExtra() + ""));
		} 
	}

	@Override
	public void onNetworkChanged(boolean isNetConnect) {
		// Config, track and user are fetched once each and kept; a null from the provider is
		// retried on the next callback.
		isNetAvailable = isNetConnect;
		if(null == mServerConfig) {
		    mServerConfig = wzSdkDataProvider.getServerConfig();
		}
		if(null == mTrack) {
		    mTrack = wzSdkDataProvider.getTrack();
		}
		if(null == mUserInfo) {
		    mUserInfo = wzSdkDataProvider.getUserInfo();
		}
        if(isNetConnect) {
            if(null != mTrack && null != mUserInfo && mUserInfo.getId()!=-1 && null != mServerConfig) {
            	wzLogUploadTask.isRunnable = true;
                // The first cycle starts after one full interval, not at once.
                mHandler.postDelayed(wzLogUploadTask, mServerConfig.getUploadLogSecond() * 1000L);
            }
        } else {
        	wzLogUploadTask.isRunnable = false;
            // Removing the callback drops only a pending post; a loop already running stops after
            // its current sleep.
            mHandler.removeCallbacks(wzLogUploadTask);
        }
    }
	
}
