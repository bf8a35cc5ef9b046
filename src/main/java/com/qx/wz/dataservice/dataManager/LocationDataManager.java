/*
 * Like ChipDiffDataManager, holds a singleton with cloud-log, network-flow and location services,
 * but it is created without a server config. initDataService therefore builds all three services
 * with their shorter constructors, and the level filter reads the config held in
 * BaseDataUploader's static field. saveLocation, the saveCloudLog overloads and saveNetworkFlow
 * forward to the services. closeDataManager stops all three services and clears the singleton.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.dataOperation.WzLocationService;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;
import com.qx.wz.pop.rpc.dto.ServerConfig;

public class LocationDataManager extends BaseDataManager 
{
	//位置管理操作类
	private static LocationDataManager mLocationDataManager;
	private WzLocationService mWzLocationService;
	private Context mContext;
	private String mAppKey;
	
	private LocationDataManager(Context context,String appKey, String appSecret, String deviceId, Long trackId, 
			WzSdkType sdkType)
	{	
		mContext = context;
		mAppKey = appKey;
		
		// A null config means all three services use their shorter constructors; the level filter
		// then uses the config their uploaders hold.
		initDataService(context, appKey, appSecret, deviceId, trackId, sdkType,null);
		// Reads the static field once, after the services are built; only the reference is copied,
		// so a later reassignment of BaseDataUploader.mServerConfig is not seen by this manager.
		mServerConfig = BaseDataUploader.mServerConfig;
	}
	
	public synchronized static LocationDataManager getLocationDataManager(Context context,String appKey,String appSecret, String deviceId, Long trackId, WzSdkType sdkType)
	{
		// Once an instance exists, the arguments of later calls are ignored; closeDataManager
		// resets the field so that the next call creates a new instance.
		if (null == mLocationDataManager)
		{
			mLocationDataManager = new LocationDataManager(context, appKey, appSecret, deviceId, trackId, sdkType);
		}
		
		return mLocationDataManager;
	}
	
	public void saveLocation(WzOutLocation wzOutLocation) throws Exception
	{
		mWzLocationService.insertLocation(wzOutLocation);
	}
	
	@Override
	public void saveCloudLog(String msgType, String msg, long logTime)
			throws Exception 
	{
		mWzCloudLogService.insertCloudLog(msgType, msg, logTime);
	}
	
	/**
	 * For example, a level whose value equals the configured upload level is stored, while a null
	 * level or a lower value is discarded without error.
	 */
	@Override
	public void saveCloudLog(String msgType, CloudLogLevel logLevel, String msg, long logTime) 
			throws Exception 
	{
		// 过滤等级，只保存符合等级要求的日志
		if(null != logLevel && logLevel.getValue() >= mServerConfig.getCloudLogUploadLevel())
		{
			mWzCloudLogService.insertCloudLog(msgType, msg, logTime);
		}
	}
			
	@Override
	public void saveNetworkFlow(String deviceId, String deviceVersion,
			long dataLen, String ntripAddress) throws Exception 
	{
		mWzNetworkFlowService.insertNetworkFlow(deviceId, deviceVersion, dataLen, ntripAddress);
	}

	@Override
	public void closeDataManager() throws Exception 
	{
		mWzNetworkFlowService.quit();
		mWzCloudLogService.quit();
		mWzLocationService.quit();
		
		mLocationDataManager = null;
		
	}	
	
	protected void initDataService(Context context, String appKey, String appSecret, String deviceId, Long trackId, 
			WzSdkType sdkType, ServerConfig serverConfig)
	{
		initBaseDataService(context, appKey, appSecret, deviceId, trackId, sdkType, serverConfig);
		if (null == mWzLocationService) {
			if(null == serverConfig)
			{
				mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId,sdkType);
			}else{
				mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId,sdkType,serverConfig);
			}
		}
	}

}
