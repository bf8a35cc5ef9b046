/*
 * Converts each WzOutLocation into a Waypoint for the service's track. Position, speed and bearing
 * come from the location itself. Fix quality, satellite counts, dilution, flags and CPU values
 * come from its extra map. The result is stored as fastjson text through the shared WzDBHelper.
 * The constructor also creates the WzLocationUploader that quit stops.
 */
package com.qx.wz.dataservice.dataOperation;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.cyrenex.android.location.impl.WzUtils;
import com.qx.wz.dataservice.dataUploader.WzLocationUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import net.sf.marineapi.nmea.util.GpsFixQuality;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Description: 定位信息操作类，将位置作为本轨迹的Waypoint保存到本地库，由自己的上传器定时上传
 */
public class WzLocationService {

    private long mTrackId;
    private WzDBHelper mWzDBHelper;
    private WzLocationUploader mWzLocationUploader;

    public WzLocationService(Context context, String appKey, String appSecret, Long trackId, String deviceId,
                             WzSdkType sdkType) {
        mTrackId = trackId;
        mWzDBHelper = WzDBHelper.getInstance(context);
        mWzLocationUploader = new WzLocationUploader(context, appKey, appSecret, trackId, deviceId, sdkType);
    }

    public WzLocationService(Context context, String appKey, String appSecret, Long trackId, String deviceId,
                             WzSdkType sdkType, ServerConfig serverConfig) {
        mTrackId = trackId;
        mWzDBHelper = WzDBHelper.getInstance(context);
        mWzLocationUploader = new WzLocationUploader(context, appKey, appSecret, trackId, deviceId, sdkType, serverConfig);
    }

    /**
     * 位置转为Waypoint保存，附加信息缺失的项记为0或空
     */
    public void insertLocation(WzOutLocation location) {
        Map<String, String> extra = location.getExtraMap();
        if (null == extra) {
            // A missing map becomes an empty one, so every lookup below returns null instead of
            // throwing.
            extra = Collections.emptyMap();
        }
        // When fix quality is absent or empty, the int of GpsFixQuality.INVALID is kept.
        int fixType = GpsFixQuality.INVALID.toInt();
        String fixQuality = extra.get(WzOutLocation.FIX_QUALITY);
        if (!TextUtils.isEmpty(fixQuality)) {
            // valueOf needs an exact constant name: for example, "DGPS" gives
            // GpsFixQuality.DGPS.toInt(). Any other text throws IllegalArgumentException, and the
            // point is not stored.
            fixType = GpsFixQuality.valueOf(fixQuality).toInt();
        }
        // The arguments are positional and must follow the order of the Waypoint constructor. new
        // Date() records when the point was stored, which is separate from location.getTime().
        Waypoint waypoint = new Waypoint(0L, mTrackId,
                location.getTime(), location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getSpeed(), location.getBearing(), new Date(),
                fixType,
                WzUtils.toInt(extra.get(WzOutLocation.SATELLITES_IN_USE)),
                WzUtils.toInt(extra.get(WzOutLocation.BEIDOU_IN_USE)),
                WzUtils.toInt(extra.get(WzOutLocation.CN0_GREAT_THAN_40)),
                WzUtils.toDouble(extra.get(WzOutLocation.HORIZONTAL_DILUTION)),
                WzUtils.toInt(extra.get(WzOutLocation.DGPS_AGE)),
                extra.get(WzOutLocation.QUALITY_FLAG),
                extra.get(WzOutLocation.ERROR_FLAG),
                WzUtils.toInt(extra.get(WzOutLocation.GNSS_CPU)),
                WzUtils.toInt(extra.get(WzOutLocation.INS_CPU)),
                WzUtils.toInt(extra.get(WzOutLocation.LIVE_COUNT)));
        // This only appends a row; selectWaypoints and deleteWaypoints read and remove it later.
        mWzDBHelper.insertWaypoint(JSON.toJSONString(waypoint));
    }

    public void quit() {
        mWzLocationUploader.quit();
    }
}
