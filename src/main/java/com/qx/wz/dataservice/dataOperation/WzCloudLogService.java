/*
 * Turns each log call into a CloudLog tied to the service's track id, serializes it with fastjson,
 * and appends the JSON as one row through the shared WzDBHelper. Uploading is left to the
 * WzCloudLogUploader created in the constructor, which quit stops. The shared database helper
 * stays open after quit.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzCloudLogUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import java.util.Date;

/**
 * Description: 云日志操作类，将云日志作为本轨迹的CloudLog保存到本地库，由自己的上传器定时上传
 */
public class WzCloudLogService {

    private long mTrackId;
    private WzDBHelper mWzDBHelper;
    private WzCloudLogUploader mWzCloudLogUploader;

    public WzCloudLogService(Context context, String appKey, String appSecret, Long trackId, String deviceId,
                             WzSdkType sdkType) {
        // The Long trackId is unboxed, so a null id throws NullPointerException here, before the
        // uploader is created.
        mTrackId = trackId;
        mWzDBHelper = WzDBHelper.getInstance(context);
        mWzCloudLogUploader = new WzCloudLogUploader(context, appKey, appSecret, trackId, deviceId, sdkType);
    }

    public WzCloudLogService(Context context, String appKey, String appSecret, Long trackId, String deviceId,
                             WzSdkType sdkType, ServerConfig serverConfig) {
        mTrackId = trackId;
        mWzDBHelper = WzDBHelper.getInstance(context);
        // Same as the other constructor, except that the uploader also receives the given
        // ServerConfig.
        mWzCloudLogUploader = new WzCloudLogUploader(context, appKey, appSecret, trackId, deviceId, sdkType, serverConfig);
    }

    /**
     * 以当前时间保存一条云日志
     */
    public void insertCloudLog(String msgType, String msg, long logTime) {
        insertCloudLogWithTime(msgType, msg, logTime, new Date());
    }

    /**
     * logTime是这条日志发生的次数（调用方都传1），记入CloudLog的count；dt为日志时间
     */
    public void insertCloudLogWithTime(String msgType, String msg, long logTime, Date dt) {
        // The count is narrowed to int, so the 1 that callers pass is stored as 1.
        CloudLog cloudLog = new CloudLog(0L, msgType, (int) logTime, msg, mTrackId, dt);
        mWzDBHelper.insertCloudLog(JSON.toJSONString(cloudLog));
    }

    public void quit() {
        mWzCloudLogUploader.quit();
    }
}
