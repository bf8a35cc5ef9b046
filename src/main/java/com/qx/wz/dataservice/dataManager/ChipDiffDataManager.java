/*
 * Keeps one process-wide manager that writes cloud logs, network-flow records and locations
 * through three service objects. The base class builds the log and flow services, and this class
 * builds the location service. getChipDiffDataManager creates the instance on its first call, and
 * the constructor stores the given config before initDataService builds the services. The save
 * methods forward to those services, and the level-aware cloud-log overload first filters against
 * mServerConfig. closeDataManager stops all three services and clears the singleton, so the next
 * get builds a fresh one.
 */
package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.dataOperation.WzLocationService;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

/**
 * Description: 
 * 网络流量，云日志，定位信息操作service
 */
public class ChipDiffDataManager extends BaseDataManager
{
	// 位置操作类实例
	private WzLocationService mWzLocationService;
	//单例实例
	private static ChipDiffDataManager mChipDiffDataManager;
	private Context mContext;
	// 合作伙伴key
	private String mAppKey;
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param deviceId
	 * @param trackId
	 * @param sdkType
	 * @param serverConfig
	 */
	private ChipDiffDataManager(Context context,String appKey, String appSecret, String deviceId, Long trackId, WzSdkType sdkType, ServerConfig serverConfig) 
	{
		mContext = context;
		mAppKey = appKey;
		mServerConfig = serverConfig;
		initDataService(context, appKey, appSecret, deviceId, trackId, sdkType, serverConfig);
	}
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param deviceId
	 * @param trackId
	 * @param sdkType
	 * @param serverConfig
	 * @return
	 * 同步方法获取操作类实例
	 */
	public synchronized static ChipDiffDataManager getChipDiffDataManager(Context context,String appKey, String appSecret, String deviceId, Long trackId, WzSdkType sdkType, ServerConfig serverConfig) 
	{
		// Only the first call's arguments are used; later calls return the existing instance even
		// if they pass a different context, key or config. Because the method is synchronized,
		// concurrent first calls still create a single instance.
		if (null == mChipDiffDataManager) {
			mChipDiffDataManager = new ChipDiffDataManager(context, appKey, appSecret,  deviceId, trackId, sdkType, serverConfig);
		}
		
		return mChipDiffDataManager;
	}
	
	/**
	 * 
	 * Description: 
	 * @param wzOutLocation
	 * @throws Exception 保存位置信息到本地
	 */
	public void saveLocation(WzOutLocation wzOutLocation) throws Exception
	{
		mWzLocationService.insertLocation(wzOutLocation);
	}
	
	@Override
	public void saveCloudLog(String msgType, String msg, long logTime) throws Exception
	{
		mWzCloudLogService.insertCloudLog(msgType, msg, logTime);
	}
	
	/**
	 * This overload is not declared by the base class; it passes the caller's Date to the
	 * service's insertCloudLogWithTime rather than calling insertCloudLog.
	 */
	public void saveCloudLog(String msgType, String msg, long logTime, Date dt) throws Exception
	{
		mWzCloudLogService.insertCloudLogWithTime(msgType, msg, logTime, dt);
	}
	
	/**
	 * A log is kept when its level value is at least the configured upload level. For example, a
	 * level value of 3 against a configured 2 is stored and a value of 1 is dropped; a null level
	 * is always dropped.
	 */
	@Override
	public void saveCloudLog(String msgType, CloudLogLevel logLevel, String msg, long logTime) throws Exception {
		// 过滤等级，只保存符合等级要求的日志
		if(null != logLevel && logLevel.getValue() >= mServerConfig.getCloudLogUploadLevel())
		{
			mWzCloudLogService.insertCloudLog(msgType, msg, logTime);
		}
	}
	
	@Override
	public void saveNetworkFlow(String deviceId, String deviceVersion, long dataLen, String ntripAddress) throws Exception 
	{
		mWzNetworkFlowService.insertNetworkFlow(deviceId, deviceVersion, dataLen, ntripAddress);
	}	
	
	@Override
	public void closeDataManager() throws Exception
	{
		mWzNetworkFlowService.quit();
		mWzCloudLogService.quit();
		mWzLocationService.quit();
		
		mChipDiffDataManager = null;
	}
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param deviceId
	 * @param trackId
	 * @param sdkType
	 * @param serverConfig
	 * 初始化父类网络流量和云日志操作service
	 * 同时初始化位置信息操作service
	 */
	protected void initDataService(Context context, String appKey, String appSecret, String deviceId, Long trackId, 
			WzSdkType sdkType, ServerConfig serverConfig)
	{
		initBaseDataService(context, appKey, appSecret, deviceId, trackId, sdkType, serverConfig);
		
		// Services are created only when absent, so calling this again keeps the existing location
		// service; a null config selects the shorter WzLocationService constructor.
		if (null == mWzLocationService) 
		{
			if(null == serverConfig)
			{
				mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId,sdkType);
			}else{
				mWzLocationService = new WzLocationService(context, appKey, appSecret, trackId, deviceId,sdkType,serverConfig);
			}
		}
	}
}
