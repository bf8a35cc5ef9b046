package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;

/**
 * Description: 网络流量，云日志操作service
 *
 */
public class GeneralDataManager extends BaseDataManager 
{
    //单例实例
	private static GeneralDataManager mGeneralDataManager;
	private Context mContext;
	private String mAppKey;
	private String mDeviceId;
	private Long mTrackId;
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param deviceId
	 * @param trackId
	 * @param sdkType
	 */
	private GeneralDataManager(Context context,String appKey, String appSecret, String deviceId, Long trackId, 
			WzSdkType sdkType)
	{	
		mContext = context;
		mAppKey = appKey;
		mDeviceId = deviceId;
		mTrackId = trackId;
		
		// Always passes a null config, so the services use their shorter constructors and the
		// level filter uses the config their uploaders hold.
		initBaseDataService(context, appKey, appSecret, deviceId, trackId, sdkType,null);
		mServerConfig = BaseDataUploader.mServerConfig;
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
	 * @return
	 * 同步静态方法获取操作类实例
	 */
	public synchronized static GeneralDataManager getGeneralDataManager(Context context,String appKey,String appSecret, String deviceId, Long trackId, WzSdkType sdkType)
	{
		// Later calls return the first instance regardless of their arguments.
		if (null == mGeneralDataManager) 
		{
			mGeneralDataManager = new GeneralDataManager(context, appKey, appSecret, deviceId, trackId, sdkType);
		}
		
		return mGeneralDataManager;
	}
	
	@Override
	public void saveCloudLog(String msgType, String msg, long logTime)
			throws Exception 
	{
		mWzCloudLogService.insertCloudLog(msgType, msg, logTime);
	}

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

	/**
	 * This manager never records network flow, although the flow service is still created and
	 * quit.
	 */
	@Override
	public void saveNetworkFlow(String deviceId, String deviceVersion,
			long dataLen, String ntripAddress) throws Exception {
		//不采集流量信息
	}

	/**
	 * Clearing the singleton lets the next getGeneralDataManager call create a new instance.
	 */
	@Override
	public void closeDataManager() throws Exception {
		mWzCloudLogService.quit();
		mWzNetworkFlowService.quit();
		
		mGeneralDataManager = null;
	}

}
