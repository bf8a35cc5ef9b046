package com.cyrenex.android.location.api.outloc;

import android.location.Location;
import android.os.Handler;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkConfig;

import java.util.Map;

/**
 * 用于获取外部定位数据的定位管理器
 * @see android.location.LocationManager
 *
 */

public interface WzOutLocationManager {

    /**
     * 注册监听器来获取定位数据更新
     * @param minTime 数据更新的最短时间间隔，单位ms
     * @param minDistance 数据更新的最小距离变化，单位m
     * @param listener 注册会调用的监听
     */
    void requestLocationUpdates(long minTime, float minDistance,
                                WzOutLocationListener listener,
                                Handler handler,
                                Map<String, String> hints);

    /**
     * 获取一次定位数据更新，之后自动取消注册
     * @param listener 注册会调用的监听
     */
    void requestSingleUpdate(WzOutLocationListener listener,
                             Handler handler,
                             Map<String, String> hints);

    /**
     * 取消此监听器
     * @param listener 要取消监听的对象
     */
    void removeUpdates(WzOutLocationListener listener);


    /**
     * The result has the same type that onLocationChanged delivers to listeners.
     */
    WzOutLocation getLastKnownLocation();

    /**
     * @param location 外部传入的定位点
     */
    void initInertialForce(Location location);

    /**
     * The declared type is the base class. Bluetooth addresses exist only on subclasses such as
     * WzChipDiffConfig, so callers must check the subclass before reading one.
     */
    WzSdkConfig getWzSdkConfig();

    /**
     * Ends the manager's work. Listeners registered earlier are not passed here.
     */
    void close();
}
