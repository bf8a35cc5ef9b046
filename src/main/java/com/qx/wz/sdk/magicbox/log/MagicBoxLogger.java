/*
 * Writes MagicBox diagnostics to two local log streams through one shared instance, whose listener
 * receives the callbacks. Each callback first checks the global log-save switch, opens its stream
 * lazily on first use, then writes and flushes one line. close() releases both streams and clears
 * them, so later callbacks open new ones.
 */
package com.qx.wz.sdk.magicbox.log;

import android.text.TextUtils;

import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.sdk.magicbox.ConnectionListener;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于MagicBox心跳包和NMEA数据的本地存储
 */
public class MagicBoxLogger {

	// 心跳包时间格式化
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

	// 心跳包日志输出流
	private OutputStream heartBeatStream;
	// NMEA数据输出流
	private OutputStream nmeaStream;

	private static MagicBoxLogger instance;

	public static MagicBoxLogger getInstance() {
		if (null == instance) {

			instance = new MagicBoxLogger();
		}
		return instance;
	}

	public ConnectionListener listener = new ConnectionListener() {

		@Override
		public void onData(byte[] heartBeat) {

			// While log saving is off, nothing is opened or written.
			if (!WzSdkSwitcher.getInstance().isLogSave()) {
				return;
			}

			if (null == heartBeatStream) {
				heartBeatStream = WzLogStreamUtils.createMagicBoxHeartBeatLogStream();
			}

			try {
				// Only a timestamped marker line is written; the heartbeat bytes themselves are
				// not stored.
				heartBeatStream.write(("=====Start HeartBeat===== " + dateFormat.format(new Date()) + "\n").getBytes());
				heartBeatStream.flush();
			} catch (Throwable e) {

				e.printStackTrace();
			}
		}

		@Override
		public void onLine(String nmea) {

			// Null or empty lines are dropped before the save switch is even checked.
			if (TextUtils.isEmpty(nmea)) {
				return;
			}

			if (!WzSdkSwitcher.getInstance().isLogSave()) {
				return;
			}

			if (null == nmeaStream) {
				nmeaStream = WzLogStreamUtils.createNmeaLogStream();
			}

			try {
				// A newline ends each entry, and the flush pushes it out at once, so entries
				// written so far are not left buffered if the process stops abruptly.
				nmeaStream.write((nmea + "\n").getBytes());
				nmeaStream.flush();
			} catch (Throwable e) {

				e.printStackTrace();
			}

		}
	};

	/**
	 * 关闭日志输出流
	 */
	public void close() {

		try {
			if (heartBeatStream != null) {
				heartBeatStream.close();
			}
			if (nmeaStream != null) {
				nmeaStream.close();
			}
			// Clearing both fields lets the listener recreate the streams on the next accepted
			// callback.
			heartBeatStream = null;
			nmeaStream = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
