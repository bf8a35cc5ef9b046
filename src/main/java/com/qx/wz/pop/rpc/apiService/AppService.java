/*
 * One call sends an SdkLogInfo to the server and returns an untyped Result.
 */
package com.qx.wz.pop.rpc.apiService;

import com.qx.wz.pop.rpc.dto.SdkLogInfo;
import com.qx.wz.pop.rpc.result.Result;

/**
 * POP接口：应用日志的上传。由POPClient.getProxy代理，参数名即请求的字段名。
 */
public interface AppService {

    Result addAppLogInfo(SdkLogInfo sdkLogInfo);
}
