/*
 * Result specialised to Device; each constructor passes its arguments straight to the matching
 * Result constructor, carrying a Device, an error code and message, or both.
 */
package com.alibaba.pop.client.service.sdk.loc;

import com.qx.wz.pop.rpc.result.Result;

/**
 * Device 查询与注册结果
 *
 */
public class DeviceResult extends Result<Device> {

    public DeviceResult() {

    }

    public DeviceResult(Device data) {
        super(data);
    }

    public DeviceResult(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public DeviceResult(int errorCode, String errorMsg, Device data) {
        super(errorCode, errorMsg, data);
    }
}
