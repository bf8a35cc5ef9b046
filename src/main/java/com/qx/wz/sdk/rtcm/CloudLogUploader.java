/*
 * Builds SDK log records stamped with app, device and NTRIP account details, queues them, and
 * uploads them through the POP app service on background threads. Each addLog call enqueues one
 * record and submits this object to a cached thread pool. Each run takes the oldest queued record
 * and sends it, so one task handles one record, and several uploads can be in flight at once.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;
import android.os.Build;

import com.cyrenex.android.common.util.PublicLib;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.SdkLogInfo;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将SDK日志排队并异步上传
 */
public class CloudLogUploader implements Runnable {
    long ntripUserId ;
    String appKey;
    List<SdkLogInfo> logQueue;
    ExecutorService executor;
    PopApiServiceFactory popFactory;
    boolean sending;
    Context context;

    public CloudLogUploader(long ntripUserId, String appKey, String appSecret, Context context) {
        this.context = context;
        this.appKey = appKey;
        this.ntripUserId = ntripUserId;
        executor = Executors.newCachedThreadPool();
        logQueue = Collections.synchronizedList(new LinkedList<SdkLogInfo>());
        popFactory = PopApiServiceFactory.getInstance(Protocol.REST, appKey, appSecret, "testDeviceId",context);
    }

    public void addLog(String deviceId,String logType, String logContent,String tag,String mode) {
        SdkLogInfo info = new SdkLogInfo();
        info.setLogTime(formatLogTime("yyyyMMddHHmmss"));
        info.setDeviceId(deviceId);
        info.setAppKey(appKey);
        info.setAppPackName(PublicLib.getAppPackageName(context));
        info.setAppVersion(PublicLib.getVersionName(context));
        info.setDeviceSystemVersion(getSystemVersion());
        info.setDeviceType(getDeviceModel());
        info.setLogType(logType);
        info.setLogContent(logContent);
        // With ntripUserId 42, mode "v2" and tag "t", this gives "ntrip=42,rtcm v2 t";
        // setNtripUserId affects only records created afterwards.
        info.setExtra("ntrip=" + ntripUserId + ",rtcm "+mode+" "+tag);
        synchronized (logQueue) {
            logQueue.add(info);
        }
        executor.execute(this);
    }
    @Override
    public void run() {
        try {
            SdkLogInfo info = null;
            synchronized (logQueue) {
                // Removal happens under the list lock, so two workers never take the same record;
                // an empty queue throws, and the catch below swallows that exception.
                info = logQueue.remove(0);
            }
            if (info != null) {
                sending = true;
                popFactory.getAppService().addAppLogInfo(info);
                sending = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Formats the current local time with the given pattern and parses the digits back as a
     * number, so yyyyMMddHHmmss gives a 14-digit value that fits in a long; any failure returns 0.
     */
    private long formatLogTime(String format) {
        try {
            return Long.parseLong(new SimpleDateFormat(format).format(new Date()));
        } catch (Exception e) {
            return 0;
        }
    }

    private String getDeviceModel() {
        return null == Build.MODEL ? "" : Build.MODEL;
    }

    private String getSystemVersion() {
        return "Android" + Build.VERSION.RELEASE;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }
}
