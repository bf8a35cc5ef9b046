/*
 * Records traffic amounts for the service's track as rows in the shared WzDBHelper. Totals and
 * upload are left to the WzNetworkFlowUploader made in the constructor, which quit stops.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;

import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.dataUploader.WzNetworkFlowUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;

/**
 * Description: 网络流量操作类，按本轨迹和流量类别保存流量到本地库，由自己的上传器汇总上传
 */
public class WzNetworkFlowService {

    private long mTrackId;
    private WzDBHelper mWzDBHelper;
    private WzNetworkFlowUploader mWzNetworkFlowUploader;

    public WzNetworkFlowService(Context context, String appKey, String appSecret, Long trackId, String deviceId,
                                WzSdkType sdkType) {
        mTrackId = trackId;
        mWzDBHelper = WzDBHelper.getInstance(context);
        mWzNetworkFlowUploader = new WzNetworkFlowUploader(context, appKey, appSecret, trackId, deviceId, sdkType);
    }

    public WzNetworkFlowService(Context context, String appKey, String appSecret, Long trackId, String deviceId,
                                WzSdkType sdkType, ServerConfig serverConfig) {
        mTrackId = trackId;
        mWzDBHelper = WzDBHelper.getInstance(context);
        // Same as the other constructor, except that the uploader also gets the ServerConfig.
        mWzNetworkFlowUploader = new WzNetworkFlowUploader(context, appKey, appSecret, trackId, deviceId, sdkType, serverConfig);
    }

    /**
     * 调用方在deviceVersion中传入流量类别（NetworkFlowType的名字），dataLen为字节数
     */
    public void insertNetworkFlow(String deviceId, String deviceVersion, long dataLen, String ntripAddress) {
        // Each call adds a new row rather than updating a total. For example, two "IN" calls of
        // 100 and 50 bytes leave two rows, which countFlowSize sums to 150 for this track.
        mWzDBHelper.insertNetworkFlow(mTrackId, deviceVersion, dataLen);
    }

    public void quit() {
        mWzNetworkFlowUploader.quit();
    }
}
