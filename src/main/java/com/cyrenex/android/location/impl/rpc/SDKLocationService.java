package com.cyrenex.android.location.impl.rpc;

import com.alibaba.pop.client.service.sdk.loc.Device;
import com.alibaba.pop.client.service.sdk.loc.DeviceResult;

/**
 * POP接口：设备的查询与注册。由POPClient.getProxy代理，参数名即请求的字段名。
 */
public interface SDKLocationService {

    /**
     * 查询设备，id为0时按客户端设备id查询；未注册时返回码为WzSdkSetting.ERR_DEVICE_NOT_FOUND
     */
    DeviceResult queryDevice(long id, String clientDeviceId);

    /**
     * 注册设备，返回服务器保存的设备
     */
    DeviceResult registerDevice(Device device);
}
