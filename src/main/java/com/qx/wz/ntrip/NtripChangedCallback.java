package com.qx.wz.ntrip;

import com.qx.wz.exception.WzException;

/**
 * NtripAlgorithm的回调：RTCM数据、错误、状态变化和发往caster的GGA
 */
public interface NtripChangedCallback {

    /**
     * 收到一段RTCM数据
     */
    void onRtcmDatachanged(NtripSnippet rtcmSnippet);

    /**
     * 运行出错
     */
    void onErrorChanged(String sourcename, WzException exception);

    /**
     * 状态变化，status为CloudLogCode的code
     */
    void onStatusChanged(int status, String sourcetable);

    /**
     * 即将发往caster的GGA语句
     */
    void getGGA(String gga);
}
