package com.qx.wz.dataservice.dataManager;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.dataOperation.WzCloudLogService;
import com.qx.wz.dataservice.dataOperation.WzNetworkFlowService;
import com.qx.wz.pop.rpc.dto.ServerConfig;

/**
 * Description: 
 * 提供基础的数据管理，包括保存日志信息，网络流量，初始化其抽象类，抽象方法由子类自己实现
 *
 */
public abstract class BaseDataManager 
{
	//网络流量操作类实例
	protected WzNetworkFlowService mWzNetworkFlowService;
	
	//云日志操作类实例
	protected WzCloudLogService mWzCloudLogService;
	
	//应用属性类实例
	protected ServerConfig mServerConfig;
	
	/**
	 * 
	 * Description: 
	 * @param msgType  消息编号
	 * @param msg  消息内容
	 * @param logTime  日志产生时间
	 * @throws Exception
	 *  已废弃，采用saveCloudLog(String msgType, CloudLogLevel logLevel, String msg, long logTime)
	 */
	@Deprecated
	public abstract void saveCloudLog(String msgType, String msg, long logTime) throws Exception;
	
	/**
	 * 
	 * Description: 
	 * @param msgType  消息编号
	 * @param msg  消息内容
	 * @param logLevel 云日志等级
	 * @param logTime  日志产生时间
	 * @throws Exception
	 */
	public abstract void saveCloudLog(String msgType,CloudLogLevel logLevel, String msg, long logTime) throws Exception;
	
	/**
	 * 
	 * Description: 
	 * @param deviceId 设备Id
	 * @param deviceVersion 设备版本
	 * @param dataLen 网络流量包大小
	 * @param ntripAddress 设备地址
	 * @throws Exception
	 */
	public abstract void saveNetworkFlow(String deviceId, String deviceVersion, long dataLen, String ntripAddress) throws Exception;
	
	/**
	 * 
	 * Description: 
	 * @throws Exception 关闭相应线程
	 */
	public abstract void closeDataManager() throws Exception;
	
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
	 * 初始化网络流量和云日志操作service
	 */
	protected void initBaseDataService(Context context, String appKey, String appSecret, String deviceId, Long trackId,
			WzSdkType sdkType, ServerConfig serverConfig)
	{
		// Each service is created only once, so a later call keeps the existing instance even if
		// it is given different arguments.
		if (null == mWzNetworkFlowService)
		{
			// With a null serverConfig the shorter constructor is used, so the service gets no
			// config from this call.
			if(null == serverConfig)
			{
				mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, appSecret, trackId, deviceId,sdkType);
			}else{
				mWzNetworkFlowService = new WzNetworkFlowService(context, appKey, appSecret, trackId, deviceId,sdkType,serverConfig);
			}
		}
		
		// Created independently of the flow service above, following the same null-config rule.
		if (null == mWzCloudLogService)
		{
			if(null == serverConfig)
			{
				mWzCloudLogService = new WzCloudLogService(context, appKey, appSecret, trackId, deviceId,sdkType);
			}else{
				mWzCloudLogService = new WzCloudLogService(context, appKey, appSecret, trackId, deviceId,sdkType,serverConfig);
			}
		}
	}
}
