/*
 * Integer status codes the SDK reports. NTRIP and app-key results are in the 1000 range, OpenAPI
 * account failures in the 2000 range, and SDK, location, network and Bluetooth link states from
 * 4000 upward.
 */
package com.qx.wz.sdk.magicbox;

public class WzMagicBoxCode {
    /** 神 盒 的 状 态 */
    public static final int QXWZ_STATUS_NTRIP_CONNECTED = 1000;
    public static final int QXWZ_STATUS_NTRIP_DISCONNECTED = 1001;
    public static final int QXWZ_STATUS_APPKEY_IDENTIFY_FAILURE = 1002;
    public static final int QXWZ_STATUS_NETWORK_UNAVAILABLE = 1004;
    /**
     * ServerResultChecker maps server code 1016 to this value.
     */
    public static final int QXWZ_STATUS_NTRIP_USER_MAX = 1005;
    public static final int QXWZ_STATUS_ILLEGAL_APP_KEY = 1015;
    public static final int QXWZ_STATUS_NTRIP_RTCM_SUCCESS = 1021;
    public static final int QXWZ_STATUS_NTRIP_UNAUTHORIZED = 1022;
    /**
     * ServerResultChecker maps server code 21002 here as well as 4001.
     */
    public static final int QXWZ_STATUS_OPENAPI_PARAM_MISSING = 2001; //QSP-fail (4001) 参数缺失
    public static final int QXWZ_STATUS_OPENAPI_ACCOUNT_NOT_EXIST = 2002;  //QSP-fail (21100) 账号不存在
    public static final int QXWZ_STATUS_OPENAPI_DUPLICATE_ACCOUNT = 2003; //QSP-fail (21101) 重复的账号信息
    public static final int QXWZ_STATUS_OPENAPI_INCORRECT_PASSWORD = 2004; //QSP-fail (21102) 错误的密码信息
    public static final int QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT = 2005; //QSP-fail (21103) 停用的账号
    public static final int QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT = 2006; //QSP-fail (21104) 没有可用的账号
    public static final int QXWZ_STATUS_OPENAPI_NO_RELATED_POPUSER = 2007; //QSP-fail (21105) 没有与该账号相关的用户信息
    /**
     * ServerResultChecker throws this for every server code it does not list.
     */
    public static final int QXWZ_STATUS_OPENAPI_SYSTEM_ERROR = 2008;  //QSP-fail  系统异常
    public static final int QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE = 2010; //QSP-fail (21106) 当前用户订单已过期

    public static final int QXWZ_STATUS_OPENAPI_ACCOUNT_WILL_EXPIRE = 2011; //QSP 账号即将过期

    public static final int QXWZ_STATUS_MAGICBOX_SDK_START = 4000;
    /**
     * The value equals server code 4001, but the two are separate spaces: this is an SDK status,
     * not a server code.
     */
    public static final int QXWZ_STATUS_MAGICBOX_SDK_CLOSE = 4001;
    public static final int QXWZ_STATUS_LOCATION_NOSATELLITE_SIGNAL = 4002;
    public static final int QXWZ_STATUS_NET_AVAILABLE = 4003;

    //蓝牙
    public static final int QXWZ_STATUS_BLUETOOTH_CONNECTING = 4004;
    public static final int QXWZ_STATUS_BLUETOOTH_DISCONNECTED = 4005;
    public static final int QXWZ_STATUS_BLUETOOTH_RECONNECTING = 4006;
    public static final int QXWZ_STATUS_BLUETOOTH_CONNECTED = 4007;
    public static final int QXWZ_STATUS_NTRIP_STOP = 4010;

}
