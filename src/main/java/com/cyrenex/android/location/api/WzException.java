/*
 * Unchecked exception that carries one ErrorEnum entry. Its message is the entry's text,
 * optionally followed by " - " and a caller detail, and it keeps any cause. The two shorter
 * constructors chain into the three-argument one, so every instance builds its message the same
 * way. For network errors, that constructor also posts an event on the default event bus.
 */
package com.cyrenex.android.location.api;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.impl.EventTypeConstants;

public class WzException extends RuntimeException {
    /**
     * Set once in the constructor and read by getErrorCode. A null entry makes the three-argument
     * constructor throw NullPointerException when it reads the entry's message.
     */
    private ErrorEnum mErrorEnum;

    public enum ErrorEnum {
        ERROR_UNKNOWN(1, "未知的错误"),
        ERROR_NETWORK(2, "无法访问网络"),
        ERROR_SERVER(3, "服务端返回错误"),
        ERROR_FAILURE_AUTH(4, "鉴权失败"),
        ERROR_INVALID_PARAMETER(5, "无效的参数"),
        ERROR_SDK_UPGRADE_REQUIRED(6, "SDK版本过低需要升级"),
        ERROR_SDK_SETTING_NOT_INITIALIZED(7, "WzSdkSetting未初始化"),
        ERROR_WZ_LOCATION_MANAGER_CLOSED(8, "WzLocationManager已关闭"),
        ERROR_UNKNOWN_RTCM_FORMAT(9, "未知的RTCM格式，RTCM格式必须为RTCM2或RTCM3"),
        ERROR_CLOSED_GPS(10, "GPS没有打开"),
        ERROR_MOCK_LOCATION_NOT_ALLOWED(11, "Mock位置不被允许"),
        ERROR_DOWNLOAD(12, "下载文件失败"),
        ERROR_BLUETOOTH(13, "无法访问蓝牙"),
        ERROR_NTRIP_ACCOUNT(14, "Ntrip账号为空"),
        ERROR_MAX_NTRIP_USER_NUM_ERROR(15, "POP用户下面的账号数已达到最高值"),
        ERROR_POP_USER_NOT_EXIST_WITH_APP_ID(16, "POP用户下没有此应用ID"),
        ERROR_TRACK_ID_NO_EXIT(17, "传入的Track ID 不存在"),
        ERROR_WAYPOINT(18, "Waypoint数据为空"),
        ERROR_APPKEY(19, "AppKey为空"),
        ERROR_EXECUTE_EXCEPTION(20, "获取数据异常"),
        ERROR_TIMEOUT_EXCEPTION(21, "获取数据超时"),
        ERROR_GETDATA_FAILED(22, "获取数据失败"),
        ERROR_GETCONFIG_FAILED(23, "获取配置数据失败"),
        ERROR_APPSECRET(24, "AppSecret为空"),
        ERROR_MAGICBOX_ADDRESS(25, "魔盒地址为空"),
        ERROR_MAGICBOX_NOT_PAIRED(26, "魔盒地址未配对"),
        ERROR_MAGICBOX_SDK_CONFIG(27, "魔盒SDK配置信息为空"),
        ERROR_CONTEXT(28, "context参数为空"),
        ERROR_WZNTRIPSETTING(29, "WzNtripSetting为空"),
        ERROR_WZOUTLOCATIONLISTENER_NULL(30, "WzOutLocationListener为空"),
        ERROR_DEVICETYPE(31, "DeviceType为空")
        ;

        /**
         * Numeric code returned by getErrorCode. Each entry has its own code, running 1 to 31 in
         * declaration order.
         */
        public int code;
        public String message;

        ErrorEnum(int code, String message) {
            this.code = code;
            this.message = message;
        }

    }

    public WzException(ErrorEnum mErrorEnum) {
        this(mErrorEnum, null);
    }

    public WzException(ErrorEnum mErrorEnum, String detail) {
        this(mErrorEnum, detail, null);
    }

    public WzException(ErrorEnum mErrorEnum, String detail, Throwable throwable) {
        // Example: ERROR_TIMEOUT_EXCEPTION with detail "3s" gives that entry's text followed by "
        // - 3s". A null detail leaves only the entry's text.
        super(detail == null ? mErrorEnum.message : new StringBuilder(mErrorEnum.message)
                .append(" - ").append(detail).toString(),
                throwable);
        this.mErrorEnum = mErrorEnum;
        // network errors are broadcast on the event bus
        if (mErrorEnum.code == ErrorEnum.ERROR_NETWORK.code) {
            MessageEvent event = new MessageEvent(EventTypeConstants.TYPE_NET_WORK_ERROR);
            PopEventBus.getDefault().post(event);
        }
    }

    /**
     * For example, returns 2 for ERROR_NETWORK.
     */
    public int getErrorCode() {
        return mErrorEnum.code;
    }
}
