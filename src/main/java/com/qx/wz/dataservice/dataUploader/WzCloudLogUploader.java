/*
 * Uploads stored cloud logs on a dedicated HandlerThread. Each constructor starts the thread and,
 * when the network is available, schedules the task after the configured log interval; network
 * callbacks from the base class reschedule or cancel it. Each run requests 20 rows at a time,
 * parses them and uploads those belonging to this track. It then deletes the batch and repeats
 * until no rows come back, after which it posts itself again. quit stops the rescheduling, drops
 * pending posts and ends the looper.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.qx.wz.dbservice.dbObject.CloudLogDO;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.sdk.magicbox.ServerResultChecker;
import com.qx.wz.util.internal.net.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 
 * 云日志上传器
 *
 */
public class WzCloudLogUploader extends BaseDataUploader 
{
	/**
	 * Every run of the task happens on this thread, which keeps database reads and network uploads
	 * off the caller's thread.
	 */
	private HandlerThread handlerThread;
	private Handler mHandler;
	private static final String TAG = "WzCloudLogUploader";
	private int NUMBER_TO_UPLOADER = 20;  //每次唤醒上传数据量大小
	private long mTrackId;  //追踪id
	private WzCloudLogUploaderTask mWzCloudLogUploaderTask;
	/**
	 * Set by quit and checked both before a run does any work and before it reposts itself; this
	 * check is what ends the cycle.
	 */
	private boolean isExit;
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param trackId
	 * @param deviceId
	 * @param sdkType
	 */
	public WzCloudLogUploader(Context context,String appKey,String appSecret,long trackId, String deviceId, WzSdkType sdkType)
	{
		super(context,appKey,appSecret,deviceId,sdkType.name());
		
		mTrackId = trackId;
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		mWzCloudLogUploaderTask = new WzCloudLogUploaderTask();
		
		//开始数据上传
		if (NetworkManager.getIntance().isNetworkAvailable())
		{
			startUpLoader();
		}
	}
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param trackId
	 * @param deviceId
	 * @param sdkType
	 * @param serverConfig
	 */
	public WzCloudLogUploader(Context context,String appKey,String appSecret,long trackId, String deviceId, WzSdkType sdkType, 
			ServerConfig serverConfig)
	{
		super(context,appKey,appSecret,deviceId,serverConfig);
		
		mTrackId = trackId;
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		mWzCloudLogUploaderTask = new WzCloudLogUploaderTask();
		
		//开始数据上传
		if (NetworkManager.getIntance().isNetworkAvailable())
		{
			startUpLoader();
		}
	}
	
	private class WzCloudLogUploaderTask implements Runnable
	{

		@Override
		public void run() 
		{
			// A track id of 0 skips uploading entirely, but the task still reschedules itself
			// below.
			if ((0 != mTrackId) && !isExit) 
			{
				try
				{
					// 从本地数据库中读取出等待上传的日志信息
					List<CloudLogDO> mList = mWzDBHelper.selectCloudLogs(NUMBER_TO_UPLOADER);
					
					while(null != mList && mList.size() > 0)
					{
						List<CloudLog> cloudLogList = new ArrayList<CloudLog>();
						
						// 转换成实体类列表
						for(int i = 0; i < mList.size(); i++)
						{
							CloudLogDO mCloudLogDO = mList.get(i);
							
							CloudLog cloudLog = JSON.parseObject(mCloudLogDO.getJsonValue(), CloudLog.class);
							
							// Unparsable rows and logs from other tracks are not uploaded, yet
							// they are deleted with the batch below.
							if (null != cloudLog && mTrackId == cloudLog.getTrackId()) 
							{
								cloudLogList.add(cloudLog);
							}
						}
						
						if (null != cloudLogList && cloudLogList.size() > 0)
						{
							//上传数据包
							Result result = mShadowService.uploadCloudLogs(cloudLogList);
							Ulog.d("##", result.getCode() + "_" + result.getMessage());
							// If the check or the upload throws, the loop exits before the delete,
							// so the same rows are selected again on the next scheduled run.
							ServerResultChecker.checkResult(result);
						}
						
						// 删除本批次读取的数据
						mWzDBHelper.deleteCloudLogs(mList);
						
						// The loop ends only when a select returns null or an empty list; deleting
						// each batch first is what moves it forward.
						mList = mWzDBHelper.selectCloudLogs(NUMBER_TO_UPLOADER);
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
							"report log to server failed.", wze);
				}
			}
			
			// 设置上传时间间隔
			mHandler.removeCallbacks(mWzCloudLogUploaderTask);
			// The removeCallbacks call above keeps at most one post pending. For example, an
			// interval of 60 seconds posts after 60 * 1000L = 60000 ms; the long literal keeps the
			// product in long arithmetic.
			if(!WzCloudLogUploader.this.isExit)
			{
				mHandler.postDelayed(mWzCloudLogUploaderTask, mServerConfig.getUploadLogSecond() * 1000L);
			}
		}
		
	}

	@Override
	protected void startUpLoader() 
	{
		if(null != mWzCloudLogUploaderTask)
		{
			mHandler.removeCallbacks(mWzCloudLogUploaderTask);
			// Any pending post is removed first, so repeated reconnect callbacks never queue
			// duplicate runs; the first run waits a full interval instead of starting at once.
			mHandler.postDelayed(mWzCloudLogUploaderTask, mServerConfig.getUploadLogSecond() * 1000L);
		}
	}

	@Override
	protected void cancelUpLoader() 
	{
		if(null != mHandler)
		{
			mHandler.removeCallbacks(mWzCloudLogUploaderTask);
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
			// Quitting the looper ends the handler thread, and after this the uploader cannot be
			// restarted.
			mHandler.getLooper().quit();
		}
	}
}
