/*
 * Sink for what an algorithm produces; WzOutLocationRequest implements it to filter fixes and pass
 * them on.
 */
package com.cyrenex.android.location.impl.outloc;

import com.cyrenex.android.common.beans.WzOutLocation;

/**
 * Receives the fixes and status changes an algorithm produces.
 */
public interface WzOutLocationChangedCallback {
    void onLocationChanged(WzOutLocation location);

    void onStatusChanged(int status);
}
