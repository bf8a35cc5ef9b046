/*
 * Callback for external location fixes and status changes, with status constants OUT_OF_SERVICE 0,
 * TEMPORARILY_UNAVAILABLE 1 and AVAILABLE 2.
 */
package com.cyrenex.android.location.api.outloc;

import com.cyrenex.android.common.beans.WzOutLocation;

/**
 * 外部定位监听器，用来获取定位数据
 *
 */

public interface WzOutLocationListener {
    int OUT_OF_SERVICE = 0;
    int TEMPORARILY_UNAVAILABLE = 1;
    int AVAILABLE = 2;

    void onLocationChanged(WzOutLocation location);

    void onStatusChanged(int status);
}
