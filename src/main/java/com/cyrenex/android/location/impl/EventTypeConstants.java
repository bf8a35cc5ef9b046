/*
 * Integer event codes carried as the type of a MessageEvent on the event bus, where subscribers
 * switch on the value to choose a branch. The codes are grouped by hundreds: location upload in
 * the 100s, Bluetooth pairing in the 300s, NTRIP differential service in the 400s, terminal
 * firmware upgrade in the 500s, external location manager in the 600s and traffic statistics in
 * the 700s. A few codes sit outside these blocks. WzLocationUpload handles TYPE_LOCATION_UPLOAD
 * and posts the success and failure codes.
 */
package com.cyrenex.android.location.impl;

/**
 * Holds only static int constants. Changing a value changes which subscriber branch an event
 * reaches, so values that may meet in the same switch must stay distinct.
 */
public class EventTypeConstants {
    /*****************
     * 上传相关事件 **********/
    // 位置上传相关事件
    public static final int TYPE_LOCATION_UPLOAD = 100;
    /**
     * Posted once for each batch of stored waypoints whose uploadRecords call returns without
     * throwing. This includes batches that uploadRecords skips because the track or user is
     * missing.
     */
    public static final int TYPE_LOCATION_UPLOAD_SUCCESS = 101;
    /**
     * Posted when the upload loop's outer catch fires, for example when selecting or deleting
     * stored records throws. Errors from the upload itself are only logged by the inner catch.
     */
    public static final int TYPE_LOCATION_UPLOAD_FAILURE = 102;
    public static final int TYPE_LOCATION_UPLOAD_TIMEOUT = 103;
    public static final int TYPE_LOCATION_UPLOAD_DUPLICATE = 104;
    public static final int TYPE_LOCATION_UPLOAD_FUTRUE = 105;
    public static final int TYPE_LOCATION_NO_UPDATE = 106;

    /*****************
     * 蓝牙相关事件 ********/
    public static final int TYPE_BLUETOOTH_CONNECTING_BY_USER = 300; // 正在配对
    /**
     * User-driven pairing steps use 300 to 303 and system reconnection uses 304 and 305, each as
     * an in-progress code followed by a completed code.
     */
    public static final int TYPE_BLUETOOTH_CONNECTED_BY_USER = 301; // 配对完成
    public static final int TYPE_BLUETOOTH_DISCONNECTING_BY_USER = 302; // 正在断开连接
    public static final int TYPE_BLUETOOTH_DISCONNECTED_BY_USER = 303; // 断开连接
    public static final int TYPE_BLUETOOTH_RECONNECTING_BY_SYS = 304; // 正在自动重联
    public static final int TYPE_BLUETOOTH_CONNECTED_BY_SYS = 305; // 自动重连完成

    /*****************
     * NTRIP差分相关事件** 避免重复消息，状态码范围400-499
     * *******/
    public static final int TYPE_NTRIP_ICY_200_OK = 400;
    /**
     * Codes in this block run without gaps from 400 to 423, so the next free code here is 424.
     */
    public static final int TYPE_NTRIP_SOURCETABLE_200_OK = 401;
    public static final int TYPE_NTRIP_UNAUTHORIZED = 402;// 401未授权信息
    public static final int TYPE_NTRIP_UNKNOWN_ERROR = 403;// 未知错误
    public static final int TYPE_NTRIP_START = 404;// 启动NTRIP差分账号服务
    public static final int TYPE_NTRIP_APPKEY_NULL = 405;// 因为没有账号启动差分失败
    public static final int TYPE_NTRIP_GET_NTRIPUSER_WRONG = 406;// 获取差分账号失败
    public static final int TYPE_NTRIP_REQUESTRTCMUPDATE_WRONG = 407;
    public static final int TYPE_NTRIP_REMOVERTCMUPDATE_WRONG = 408;
    public static final int TYPE_NTRIP_CLOSE = 409;// 停止NTRIP差分账号服务
    public static final int TYPE_NTRIP_GET_NTRIPUSER = 410;// 获取ntrip用户信息，并存储
    public static final int TYPE_NTRIP_ALGORITHM_START = 411;// ntrip差分过程开始
    public static final int TYPE_NTRIP_ALGORITHM_PROCESS_WRONG = 412;// ntrip
                                                                      // NtripDiffCache
                                                                      // 运行异常
    public static final int TYPE_NTRIP_ALGORITHM_BEGIN_CONNECT = 413;// ntrip
                                                                      // 差分开始
    public static final int TYPE_NTRIP_ALGORITHM_CONNECT_SUCCESS = 414;// ntrip
                                                                       // 差分链接服务器成功
    public static final int TYPE_NTRIP_ALGORITHM_STOP = 415;// Ntrip
                                                             // NtripDiffCache
                                                             // 停止动作
    public static final int TYPE_NTRIP_ALGORITHM_WRITE_NTRIP1 = 416;// Ntrip
                                                                     // NtripDiffCache
                                                                     // 写数据到蓝牙
    public static final int TYPE_NTRIP_ALGORITHM_SENDGGA = 417;// NTRIP差分算法服务，发送最新位置给服务器
    public static final int TYPE_NTRIP_ALGORITHM_SEVICE_CLOSE = 418;// 用户手动
                                                                     // 停止NTRIP差分算法服务
    public static final int TYPE_NTRIP_ALGORITHM_ONE_FINISH = 419;// NTRIP差分算法服务一次动作结束，将发起下一次流程
    public static final int TYPE_NTRIP_ALGORITHM_CLOSE_SOCKET = 420;// 当前因为会有两个差分服务同时运行，当另一个服务链接存在时，关闭该服务链接
    public static final int TYPE_NTRIP_ALGORITHM_CONTEXT_NULL = 421;// 当前NtripDiffCache的上下文内容没有，建议停止该算法差分服务
    public static final int TYPE_NTRIP_ALGORITHM_APPKEY_NULL = 422;// 因为没有账号，差分算法启动失败
    public static final int TYPE_NTRIP_ALGORITHM_RTCMLISTENER_NULL = 423;// 差分算法模块中的监听器没有

    /**
     * These three codes are listed beside the differential algorithm codes but fall outside the
     * 400 to 499 block reserved above.
     */
    public static final int DIFF_ALGORITHM_NO_NETWORK = 600;// 差分算法运行中，网络不存在
    public static final int DIFF_ALGORITHM_MAX_USER = 1000;// 差分可用次数
    public static final int DIFF_ALGORITHM_USERNOEXIST = 1001;// 用户中无此账号
    /*****************
     * TERMINAL相关事件 ********/
    public static final int TYPE_TERMINAL_GNS_UPGRADE_START = 501; // 开始更新GNS固件
    public static final int TYPE_TERMINAL_GNS_UPGRADE_SUCCESS = 502; // 更新GNS固件成功
    public static final int TYPE_TERMINAL_GNS_UPGRADE_FAIL = 503; // 更新GNS固件失败

    public static final int TYPE_TERMINAL_INS_UPGRADE_START = 504; // 开始更新INS固件
    public static final int TYPE_TERMINAL_INS_UPGRADE_SUCCESS = 505; // 更新INS固件成功
    public static final int TYPE_TERMINAL_INS_UPGRADE_FAIL = 506; // 更新INS固件失败

    /**
     * Each firmware type uses the same sub-step digit: 1 for query done, 2 for download done and 3
     * for the two-thirds mark. For example, GNS download done is 512 and INS download done is 522.
     */
    public static final int TYPE_TERMINAL_GNS_QUERY_DONE = 511; // 查询线上GNS固件信息完成
    public static final int TYPE_TERMINAL_GNS_DOWNLOAD_DONE = 512; // 下载线上GNS固件完成
    public static final int TYPE_TERMINAL_GNS_UPGRADE_CCC = 513; // GNS固件完成2/3
    // time line 514~519
    public static final int TYPE_TERMINAL_INS_QUERY_DONE = 521; // 查询线上INS固件信息完成
    public static final int TYPE_TERMINAL_INS_DOWNLOAD_DONE = 522; // 下载线上INS固件完成
    public static final int TYPE_TERMINAL_INS_UPGRADE_CCC = 523; // INS固件完成2/3

    // time line 524~529
    public static final int TYPE_TERMINAL_VERSION_UPGRADE_DONE = 531; // 固件升级已完成，需要重连蓝牙

    /*****************
     * 外部相关事件 _ 外部监听的打点事件范围在600-699* ******/
    public static final int TYPE_OUT_LOCATION_MANAGER_START = 601; // poplocationmanager
                                                                    // 启动
    public static final int TYPE_OUT_LOCATION_MANAGER_STOP = 602; // poplocationmanager
                                                                   // 停止
    /***************** 网络相关事件 **********/
    public static final int TYPE_NET_WORK_ERROR = 1118481;

    /*****************
     * 数据流量相关事件 ********/

    public static final int TYPE_RTCM_LOCATION_UPLOAD = 701;// rtcm服务长链上传位置消耗流量统计事件
    /**
     * Together with 701, this code opens a 700s block for traffic statistics, separate from the
     * 600s external events.
     */
    public static final int TYPE_RTCM_NETWORK_TRAFFICS = 702;// rtcm服务socket流量统计事件
}
