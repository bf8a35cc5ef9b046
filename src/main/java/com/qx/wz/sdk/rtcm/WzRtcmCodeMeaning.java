/*
 * Maps the public RTCM status codes 1000 to 1006 to short English descriptions. These numbers are
 * separate from RtcmCodeEnum, where 1000 stands for the user limit rather than a successful
 * connection.
 */
package com.qx.wz.sdk.rtcm;

import java.util.HashMap;
import java.util.Map;

public class WzRtcmCodeMeaning {
	/**
	 *连接账号成功 
	 * 
	 */
	public static final int CONNECTEDNTRIP 			 		= 1000;
	/**
	 *断开账号成功 
	 * 
	 */
	public static final int DISCONNECTEDNTRIP 		= 1001;
	/**
	 *appkey identify fail 
	 * 
	 */
	public static final int APPKEYIDENTIFYFAIL 				= 1002;
	/**
	 *appkey identify success
	 * 
	 */
	public static final int APPKEYIDENTIFYSUCCESS 			= 1003;
	/**
	 *无网络
	 * 
	 */
	public static final int NONETWORK 						= 1004;
	/**
	 *NTRIP账号达到上限
	 * 
	 */
	public static final int NTRIPMAXUSER 					= 1005;
	/**
	 *NTRIP账号不存在。（或者连接的账号appkey与放置的账号appkey不是同一账号）
	 * 
	 */
	public static final int NTRIPUSERNOEXIST 				= 1006;
	
	/**
	 * The field is public and not final, so any caller can replace or change the map; the static
	 * block fills it when the class loads.
	 */
	public static Map<Integer, String> sMeanMap ;
	
	static {
		sMeanMap = new HashMap<Integer, String>();
		sMeanMap.put(CONNECTEDNTRIP, "connect ntrip server success");
		sMeanMap.put(DISCONNECTEDNTRIP, "disconnect ntrip server success");
		sMeanMap.put(APPKEYIDENTIFYFAIL, "appkey identify fail");
		sMeanMap.put(APPKEYIDENTIFYSUCCESS, "appkey identify success");
		sMeanMap.put(NONETWORK, "no network");
		sMeanMap.put(NTRIPMAXUSER, "ntrip user all reach max");
		sMeanMap.put(NTRIPUSERNOEXIST, "ntrip user no exist");
	}
	public static String getCodeMeaning(int code){
		
		// Returns null for any code outside 1000 to 1006, for example getCodeMeaning(1007).
		return sMeanMap.get(code);
	}

}
