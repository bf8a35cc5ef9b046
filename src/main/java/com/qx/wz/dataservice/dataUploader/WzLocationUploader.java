/*
 * Uploads stored waypoints using the same cycle as the cloud-log uploader: a HandlerThread runs
 * WzLocationUploadTask after the configured location interval. Each run takes the waypoint table
 * 20 rows at a time and uploads only the waypoints whose track id matches this uploader's. It
 * deletes every row it read and then reposts itself. Network callbacks from the base class restart
 * or cancel the pending post, and quit ends both the cycle and the thread.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.sdk.magicbox.ServerResultChecker;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 定位信息上传器
 *
 */
public class WzLocationUploader extends BaseDataUploader 
{
	private HandlerThread handlerThread;
	private Handler mHandler;
	private static final String TAG = "WzLocationUploader";
	private int NUMBER_TO_UPLOADER = 20;
	/**
	 * Used as the filter key for uploads; a value of 0 disables uploading, while the task keeps
	 * rescheduling itself.
	 */
	private long mTrackId;
	private WzLocationUploadTask mWzLocationUploadTask;
	private boolean isExit;
	
	public WzLocationUploader(Context context,String appKey,String appSecret,long trackId, String deviceId, WzSdkType sdkType)
	{
		super(context,appKey,appSecret,deviceId,sdkType.name());
		
		mTrackId = trackId;
		
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		mWzLocationUploadTask = new WzLocationUploadTask();
		
		//开始数据上传
		if (NetworkManager.getIntance().isNetworkAvailable())
		{
			startUpLoader();
		}
	}
	
	public WzLocationUploader(Context context,String appKey,String appSecret,long trackId, String deviceId, WzSdkType sdkType,
			ServerConfig serverConfig)
	{
		super(context,appKey,appSecret,deviceId,serverConfig);
		
		mTrackId = trackId;
		
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		mWzLocationUploadTask = new WzLocationUploadTask();
		
		//开始数据上传
		if (NetworkManager.getIntance().isNetworkAvailable())
		{
			startUpLoader();
		}
	}

	/**
	 * This is an inner class, so each instance needs an enclosing uploader; it reads that
	 * uploader's handler, track id, exit flag and the shared config.
	 */
	public class WzLocationUploadTask implements Runnable
	{

		@Override
		public void run() 
		{
			if ((0 != mTrackId) && !isExit) 
			{
				try
				{
					// 从本地数据库中读取出等待上传的定位信息
					List<WaypointDO> mList = mWzDBHelper.selectWaypoints(NUMBER_TO_UPLOADER);
					
					while(null != mList && mList.size() > 0)
					{
						List<Waypoint> waypointList = new ArrayList<Waypoint>();
						
						// 转换成实体类列表
						for(int i = 0; i < mList.size(); i++)
						{
							WaypointDO mWaypointDO = mList.get(i);
							
							Waypoint wp = JSON.parseObject(mWaypointDO.getJsonValue(), Waypoint.class);
							// Rows that fail to parse or belong to another track are left out of
							// the upload but are still removed by the delete below, so they are
							// never retried.
							if (null != wp && wp.getTrackId() == mTrackId)
							{
								waypointList.add(wp);
							}
						}
						
						if (null != waypointList && waypointList.size() > 0)
						{
							Result result = mShadowService.uploadWaypoints(waypointList);
							
							Ulog.d("WzLocationUploader", result.getCode() + "_" + result.getMessage());
							// An exception here or from the upload skips the delete, which leaves
							// the batch in the table for the next run.
							ServerResultChecker.checkResult(result);
						}
						
						// 删除本批次读取的数据
						mWzDBHelper.deleteWaypoints(mList);
						
						mList = mWzDBHelper.selectWaypoints(NUMBER_TO_UPLOADER);
					}
				}
				catch (WzException wze)
				{
					PopEventBus.debug("report log to server failed. "
							+ wze.getCode() + "-" + wze.getMessage());
				}
				catch (Exception wze)
				{
					PopEventBus.debug(
							"report device location to server failed.", wze);
				}
			}
			
			// 设置上传时间间隔
			mHandler.removeCallbacks(mWzLocationUploadTask);
			if (!isExit) 
			{
				// For example, with a location interval of 30 seconds the next run is posted 30000
				// ms later; the removal just before this ensures that only one post is pending.
				mHandler.postDelayed(mWzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
			}
		}
		
	}

	@Override
	protected void startUpLoader() 
	{
		if(null != mWzLocationUploadTask)
		{
			mHandler.removeCallbacks(mWzLocationUploadTask);
			// Called during construction when the network is available and on every reconnect;
			// removing first means the task is never queued twice.
			mHandler.postDelayed(mWzLocationUploadTask, mServerConfig.getUploadLocationSecond() * 1000L);
		}
	}
	
	@Override
	protected void cancelUpLoader() 
	{
		if(null != mHandler)
		{
			mHandler.removeCallbacks(mWzLocationUploadTask);
		}
	}

	@Override
	public void quit()
	{
		isExit = true;
		NetworkManager.getIntance().unregisterCallback(this);
		
		if(null != mHandler)
		{
			mHandler.removeCallbacksAndMessages(null);
			// Ends the handler thread after every pending post has been cleared, so nothing that
			// was queued runs afterward.
			mHandler.getLooper().quit();
		}
	}

}
