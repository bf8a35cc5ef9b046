package com.qx.wz.sdk.rtcm;

import com.qx.wz.sdk.magicbox.WzRtcmAccount;

import java.util.Map;

/**
 * 获取千寻RTCM接口管理
 * 
 *
 */
public interface WzRtcmManager {

	/**
	 * 请求更新千寻差分数据
	 * @param rtcmListener 监听千寻RTCM信息更新
	 * @param latitude  维度 -90~90°
	 * @param longitude 经度 -180~180°
	 * @param config	请求配置
	 * @throws Exception
	 */
	public void requestRtcmUpdate(WzRtcmChangedCallback rtcmListener, double latitude, double longitude, Map<String, String> config) throws Exception;

	/**
	 * 用于上报位置
	 * @param gga
	 * @throws Exception
	 */
	public void sendGGA(String gga) throws Exception;

	/**
	 * 移除指定千寻RTCM listener
	 * @throws Exception 
	 */
	public void removeUpdate(WzRtcmChangedCallback rtcmListener) throws Exception;

	/**
	 * 获取用户账号信息
	 * @return
	 */
	public WzRtcmAccount getRtcmAccount();

	/**
	 * 关闭千寻服务
	 */
	public void close();
}
