/*
 * Holds one shared instance that looks up or registers this device with the location service
 * through a proxy from the POP client, keeping the result in mDevice. getInstance(client) must run
 * first; the no-argument getInstance throws until it has.
 */
package com.cyrenex.android.location.impl;

import com.alibaba.pop.client.service.sdk.loc.Device;
import com.alibaba.pop.client.service.sdk.loc.DeviceResult;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.impl.rpc.SDKLocationService;
import com.cyrenex.android.net.POPClient;
import com.alibaba.fastjson.JSON;

import java.util.Date;

public class WzSdkSetting {

	private static final String TAG = "SdkInit";

	public static final int ERR_DEVICE_NOT_FOUND = -101;

	public static final int ERR_TRACK_NOT_FOUND = -102;
	
	public static final double DEFUALT_LATITUDE = 31.2015;
	
	public static final double DEFUALT_LONGITUDE = 121.3922;
	
	private static WzSdkSetting mSdkSetting;

	private POPClient mPOPClient;

	private SDKLocationService mSDKLocationService;

	private Device mDevice;

	private static String mSdkVersion = "2.0.2";

	public static WzSdkSetting getInstance(POPClient client) {
		// Only the first call creates the instance; a client passed later is ignored.
		if (mSdkSetting == null) {
			mSdkSetting = new WzSdkSetting(client);
		}
		return mSdkSetting;
	}

	public static WzSdkSetting getInstance() {
		if (mSdkSetting == null) {
			throw new WzException(WzException.ErrorEnum.ERROR_SDK_SETTING_NOT_INITIALIZED);
		}
		return mSdkSetting;
	}

	private WzSdkSetting(POPClient client) {
		mPOPClient = client;
		mSDKLocationService = mPOPClient.getProxy(SDKLocationService.class);
	}

	public Device getDevice() {
		return mDevice;
	}

	public void initDevice() {
		String clientDeviceId = mPOPClient.policy.deviceId;
		// Looks up the device by the client device id. Code 0 keeps the returned device. Code -101
		// leaves mDevice as it was, which is null until a device is set. Any other code throws a
		// network error carrying the result as JSON.
		DeviceResult result = mSDKLocationService.queryDevice(0,clientDeviceId);
		WzUtils.checkNetworkError(result);
		if (result.getCode() == 0) {
			mDevice = result.getData();
		} else if (result.getCode() != ERR_DEVICE_NOT_FOUND) {
			throw new WzException(WzException.ErrorEnum.ERROR_NETWORK, JSON.toJSONString(result));
		}
	}

	public void registerDevice(WzSdkConfig wzSdkConfig) {
		String clientDeviceId = mPOPClient.policy.deviceId;
		Device device = new Device();
		device.setCategory(wzSdkConfig.getWzDeviceCategory().getName());
		device.setClientDeviceId(clientDeviceId);
		device.setCreateTime(new Date());
		// Id 0 is sent for a new device; the server's reply supplies the stored record.
		device.setId(0L);
		device.setName(wzSdkConfig.getDeviceName());
		Ulog.d(TAG, JSON.toJSONString(device));
		DeviceResult result = mSDKLocationService.registerDevice(device);
		WzUtils.checkNetworkAndServerError(result);
		// Only the server's copy is kept; a failed call leaves the previous device.
		mDevice = result.getData();
	}

	public static String getSdkVersion() {
		return mSdkVersion;
	}

}
