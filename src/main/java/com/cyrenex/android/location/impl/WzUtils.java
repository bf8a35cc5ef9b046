/*
 * Static helpers for checking RPC results, parsing loosely formatted numbers, sleeping and reading
 * device identifiers.
 */
package com.cyrenex.android.location.impl;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.qx.wz.pop.rpc.result.Result;
import com.cyrenex.android.location.api.WzException;
import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;
import com.ut.device.UTDevice;

public class WzUtils {

	public static void checkNetworkError(Result result) {
		if (result == null) {
			throw new WzException(WzException.ErrorEnum.ERROR_NETWORK);
		}
	}
	
	public static void checkNetworkAndServerError(Result result) {
		// A null result throws a network error before the code is checked; any non-zero code
		// throws a server error with the result serialized to JSON.
		checkNetworkError(result);
		if (result.getCode() != 0) {
			throw new WzException(WzException.ErrorEnum.ERROR_SERVER, JSON.toJSONString(result));
		}
	}

	public static int toInt(String str) {
		// Blank text or the literal string null yields 0; other non-numeric text throws
		// NumberFormatException.
		if (StringUtils.isBlank(str) || "null".equals(str)) {
			return 0;
		} else {
			return Integer.valueOf(str);
		}
	}

	public static double toDouble(String str) {
		if (StringUtils.isBlank(str) || "null".equals(str)) {
			return 0;
		} else {
			return Double.valueOf(str);
		}
	}
	
	public static void sleepInMillis(long millis) {
		try {
			// An interrupt ends the sleep early and is swallowed, so the caller returns without
			// being told.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
	
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id becomes an empty string.
		if (null == telephonyManager.getDeviceId()) {
			return "";
		}
		return telephonyManager.getDeviceId();
	}
	
	public static String getDeviceId(Context context) {
		return UTDevice.getUtdid(context);
	}
	
}
