package com.qx.wz.sdk.rtcm;

/**
 * 接收完整（千寻定义）rtcm 数据 回调接口
 */
public interface WzRtcmChangedCallback {
	
	/**
	 * 当更新RTCM时自动调用此回调
	 * @param rtcmUpdate
	 */
	public void onRtcmDatachanged(RtcmSnippet rtcmUpdate);
	
	/**
	 * rtcm状态变化时回调此函数
	 * @param status
	 */
	public void onStatusChanged(int status,String msg);
}
