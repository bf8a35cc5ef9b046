/*
 * Catalogs RTCM/NTRIP status codes. Each constant pairs a name string, a server log level and a
 * numeric code, and the constructor it uses marks it as concerning the app or the user. Callers
 * read these through the getters to decide the log level and the code to report.
 */
package com.qx.wz.sdk.rtcm;

import com.qx.wz.pop.rpc.dto.ServerConfig;

public enum RtcmCodeEnum {

	/**
	 * Codes 400 to 423 form one unbroken run; the last three entries jump to 600, 1000 and 1001.
	 */
	NTRIP_ICY_200_OK("NTRIP_ICY_200_OK", ServerConfig.LogLevel.INFO, 400),
	NTRIP_SOURCETABLE_200_OK("NTRIP_SOURCETABLE_200_OK", ServerConfig.LogLevel.ERROR, 401),
	NTRIP_UNAUTHORIZED("NTRIP_UNAUTHORIZED", ServerConfig.LogLevel.ERROR, 402),
	NTRIP_UNKNOWN_ERROR("NTRIP_UNKNOWN_ERROR", ServerConfig.LogLevel.ERROR, 403),
	NTRIP_START("NTRIP_START", ServerConfig.LogLevel.INFO, 404),
	NTRIP_APPKEY_NULL("NTRIP_APPKEY_NULL", ServerConfig.LogLevel.ERROR, 405),
	NTRIP_GET_NTRIP_USER_WRONG("NTRIP_GET_NTRIP_USER_WRONG", ServerConfig.LogLevel.WARN, 406),
	NTRIP_REQUESTRTCMUPDATE_WRONG("NTRIP_REQUESTRTCMUPDATE_WRONG", ServerConfig.LogLevel.ERROR, 407),
	NTRIP_REMOVERTCMUPDATE_WRONG("NTRIP_REMOVERTCMUPDATE_WRONG", ServerConfig.LogLevel.INFO, 408),
	NTRIP_CLOSE("NTRIP_CLOSE", ServerConfig.LogLevel.INFO, 409),
	NTRIP_GET_NTRIP_USER("NTRIP_GET_NTRIP_USER", ServerConfig.LogLevel.INFO, 410),

	// 新算法 新增错误码
	NTRIP_ALGORITHM_START("NTRIP_ALGORITHM_START", ServerConfig.LogLevel.INFO, 411),
	NTRIP_ALGORITHM_PROCESS_WRONG("NTRIP_ALGORITHM_PROCESS_WRONG", ServerConfig.LogLevel.WARN, 412),
	NTRIP_ALGORITHM_BEGIN_CONNECT("NTRIP_ALGORITHM_BEGIN_CONNECT", ServerConfig.LogLevel.INFO, 413),
	NTRIP_ALGORITHM_CONNECT_SUCCESS("NTRIP_ALGORITHM_CONNECT_SUCCESS", ServerConfig.LogLevel.INFO, 414),
	NTRIP_ALGORITHM_STOP("NTRIP_ALGORITHM_STOP", ServerConfig.LogLevel.INFO, 415),
	NTRIP_ALGORITHM_WRITE_NTRIP1("NTRIP_ALGORITHM_WRITE_NTRIP1", ServerConfig.LogLevel.INFO, 416),
	NTRIP_ALGORITHM_SENDGGA("NTRIP_ALGORITHM_SENDGGA", ServerConfig.LogLevel.INFO, 417),
	NTRIP_ALGORITHM_SERVICE_CLOSE("NTRIP_ALGORITHM_SERVICE_CLOSE", ServerConfig.LogLevel.INFO, 418),
	NTRIP_ALGORITHM_ONCE_FINISH("NTRIP_ALGORITHM_ONCE_FINISH", ServerConfig.LogLevel.INFO, 419),
	NTRIP_ALGORITHM_CLOSE_SOCKET("NTRIP_ALGORITHM_CLOSE_SOCKET", ServerConfig.LogLevel.INFO, 420),

	// 创建Context对象失败
	NTRIP_ALGORITHM_CONTEXT_NULL("NTRIP_ALGORITHM_CONTEXT_NULL", ServerConfig.LogLevel.ERROR, 421, 1),
	// 传递给pop系统的参数有空值
	NTRIP_ALGORITHM_APPKEY_NULL("NTRIP_ALGORITHM_APPKEY_NULL", ServerConfig.LogLevel.ERROR,  422, 1),
	//添加Rtcm类错误
	NTRIP_ALGORITHM_RTCMLISTENER_NULL("NTRIP_ALGORITHM_RTCMLISTENER_NULL", ServerConfig.LogLevel.ERROR, 423, 1),

	// 无网络
	NTRIP_ALGORITHM_NONETWORK("NTRIP_ALGORITHM_NONETWORK", ServerConfig.LogLevel.INFO, 600),

	//终端连接ntrip user的时候，人数已经达到上限
	NTRIP_ALGORITHM_USERMAX("NTRIP_ALGORITHM_USERMAX", ServerConfig.LogLevel.INFO, 1000),
	//终端连接ntrip user的时候，账号不存在，或者连接的账号，和秘钥所声明的账号不是同一账号
	NTRIP_ALGORITHM_USERNOEXIST("NTRIP_ALGORITHM_USERNOEXIST", ServerConfig.LogLevel.INFO, 1001);

	/**
	 * APP and USER are the only values getCodeUser returns. Constants with three arguments get
	 * APP, and the four-argument ones (codes 421 to 423) get USER.
	 */
	public static final int APP = 0;
	public static final int USER = 1;
	private int mCode;
	private ServerConfig.LogLevel mLogLevel;
	/**
	 * In every entry, meaning repeats the constant's own name, so getMeaning returns the same text
	 * as name().
	 */
	private String meaning;
	private int mCodeUser;
	/**
	 * Used by entries that give no fourth argument; these are attributed to APP.
	 */
	RtcmCodeEnum(String meaning, ServerConfig.LogLevel logLevel, int code) {
		mCode = code;
		mLogLevel = logLevel;
		this.meaning = meaning;
		mCodeUser = APP;
	}

	/**
	 * The value of the user argument is never read, because choosing this constructor is what
	 * marks a code as USER, so passing 0 would still give USER.
	 */
	RtcmCodeEnum(String meaning, ServerConfig.LogLevel logLevel, int code, int user) {
		mCode = code;
		mLogLevel = logLevel;
		this.meaning = meaning;
		mCodeUser = USER;
	}



	/**
	 * 返回此code码的代表状态
	 *
	 * @return
	 */
	public int getCode() {
		return mCode;
	}

	/**
	 * 返回此code对应的状态说明
	 *
	 * @return
	 */
	public String getMeaning() {
		return meaning;
	}

	/**
	 * The level is fixed at declaration; the entries here use only INFO, WARN and ERROR.
	 */
	public ServerConfig.LogLevel getLogLevel(){
		return mLogLevel;
	}
	public int getCodeUser(){
		return mCodeUser;
	}

}
