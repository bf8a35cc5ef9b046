/*
 * Common base for uploaders that send locally stored database rows to the server. Each constructor
 * builds a REST API factory and its shadow service, gets the database helper and registers the
 * instance as a network callback. The server config lives in a static field shared by every
 * uploader: the first constructor fills it once, from the server or from a built-in default, while
 * the second overwrites it with the caller's config. onNetworkChanged turns connectivity changes
 * into startUpLoader or cancelUpLoader calls on the subclass.
 */
package com.qx.wz.dataservice.dataUploader;

import android.content.Context;

import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.exception.WzException;
import com.alibaba.fastjson.JSON;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.apiService.ShadowService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.qx.wz.util.internal.net.NetworkManager;

/**
 * Description: 基础的数据上传器，其中的网络改变事件, 初始化网络监听器，在此回调中，停止或者开启其抽象方法Service    
 *
 */
public abstract class BaseDataUploader implements NetworkChangedCallback 
{
	public ShadowService mShadowService;
	private PopApiServiceFactory mApiFactory;
	public String mAppKey;
	public Context mContext;
	
	/**
	 * Because the field is static, one config serves all uploaders and the managers that read it,
	 * and an assignment by the second constructor replaces it for all of them.
	 */
	public static ServerConfig mServerConfig;
	public WzDBHelper mWzDBHelper;
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param deviceId
	 * @param sdkType
	 */
	public BaseDataUploader(Context context,String appKey,String appSecret,String deviceId, 
			String sdkType)
	{
		mApiFactory = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, deviceId,context);
		mShadowService = mApiFactory.getShadowService();
		
		mAppKey = appKey;
		
		mContext = context;
		mWzDBHelper = WzDBHelper.getInstance(context);
		
		NetworkManager.init(context);
		// Registration happens before the subclass constructor body runs, so subclass overrides of
		// startUpLoader and cancelUpLoader must tolerate being called before their handler and
		// task exist.
		NetworkManager.getIntance().registerCallback(this);  //初始化网络监听器
		
		if (null == mServerConfig)
		{
			try
			{
				// Fetch failures are printed and swallowed, leaving the field null so that the
				// built-in JSON below is used instead.
				mServerConfig =  (ServerConfig) mApiFactory
						.getServerConfigService().getConfigByAllConditions(deviceId, appKey, sdkType, ServerConfig.class);
			}
			catch (WzException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			if (null == mServerConfig)
			{
				String value = "{\"needUploadLocation\":true,\"needUploadLog\":true,\"quickUploadLocationSecond\":10,\"slowUploadLocationSecond\":30,"
						+ "\"uploadLocationSecond\":60,\"uploadLogLevel\":\"DEBUG\",\"uploadLogSecond\":60,\"quickUploadMinDistance\":50,"
						+ "\"slowUploadMinDistance\":100,\"waypointSendTime\":300,\"cloudLogSendTime\":300,\"networkFlowSendTime\":300,"
						+ "\"sendGGASendTime\":5,\"isUploadWaypoint\":true,\"locationUploadMinTime\":10,\"locationUploadMinDistance\":50,"
						+ "\"isUploadCloudLog\":true,\"isUploadNetworkFlow\":true,\"isUploadWarning\":true}";
				
				mServerConfig = JSON.parseObject(value, ServerConfig.class);
			}
		}
	}
	
	/**
	 * 
	 * Description: 
	 * @param context
	 * @param appKey
	 * @param appSecret
	 * @param deviceId
	 * @param serverConfig
	 */
	public BaseDataUploader(Context context,String appKey,String appSecret,String deviceId, ServerConfig serverConfig)
	{
		mApiFactory = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, deviceId,context);
		mShadowService = mApiFactory.getShadowService();
		
		mAppKey = appKey;
		
		mContext = context;
		mWzDBHelper = WzDBHelper.getInstance(context);
		
		NetworkManager.init(context);
		NetworkManager.getIntance().registerCallback(this);
		
		// Replaces the shared config unconditionally, even when one is already set.
		mServerConfig = serverConfig;
	}
	
	/**
	 * Description: 开始上传数据
	 */
	protected abstract void startUpLoader();
	
	/**
	 * Description: 取消上传
	 */
	protected abstract void cancelUpLoader();
	
	/**
	 * Description: 结束时，回收资源
	 */
	public abstract void quit();
	
	@Override
	public void onNetworkChanged(boolean isNetConnect) 
	{
		if (isNetConnect)
		{
			// 网络恢复后重新开始上传数据
			startUpLoader();
		}
		else
		{
			cancelUpLoader();
		}
	}
}
