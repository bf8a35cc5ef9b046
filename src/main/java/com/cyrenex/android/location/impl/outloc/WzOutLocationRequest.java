/*
 * Wraps one listener's request as a WzOutLocationChangedCallback, so an algorithm's raw fixes and
 * status pass through it before reaching the listener. Fixes are measured against the last one
 * handed on, never against dropped ones, using the fix's own time and distanceTo. Delivery is
 * direct on the calling thread, or posted to the listener's handler when one was given; the
 * onlyOnce flag is stored and exposed for the caller to act on.
 */
package com.cyrenex.android.location.impl.outloc;

import android.os.Handler;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;

import java.util.Map;

/**
 * One listener's request. A fix is handed on only when, if minTime is above 0, at least minTime
 * ms (by fix time) have passed since the last one handed on and, if minDistance is above 0, it
 * lies farther than minDistance m from it; status changes are always handed on. With a handler, the listener is
 * called on the handler's thread, otherwise on the caller's.
 */
public class WzOutLocationRequest implements WzOutLocationChangedCallback {

    private boolean mOnlyOnce;
    private long mMinTime;
    private float mMinDistance;
    private WzOutLocationListener mListener;
    private Handler mHandler;
    /**
     * Extra parameters given with the request; stored only.
     */
    private Map<String, String> mExtraMap;

    /**
     * The last fix handed on, null until the first.
     */
    private WzOutLocation mLastLocation;

    public WzOutLocationRequest(boolean onlyOnce, long minTime, float minDistance, WzOutLocationListener listener,
                                Handler handler, Map<String, String> extraMap) {
        mOnlyOnce = onlyOnce;
        mMinTime = minTime;
        mMinDistance = minDistance;
        mListener = listener;
        mHandler = handler;
        mExtraMap = extraMap;
    }

    public boolean isOnlyOnce() {
        return mOnlyOnce;
    }

    @Override
    public void onLocationChanged(final WzOutLocation location) {
        if (mLastLocation != null) {
            // Example with minTime 1000: after a fix at time 5000 is handed on, one at 5800 is
            // dropped (800 < 1000) and one at 6100 passes; a fix with an earlier time than the
            // last gives a negative gap and is dropped.
            if (mMinTime > 0 && location.getTime() - mLastLocation.getTime() < mMinTime) {
                return;
            }
            // Both tests must pass; with minTime and minDistance both 0 every fix is handed on.
            if (mMinDistance > 0 && location.distanceTo(mLastLocation) < mMinDistance) {
                return;
            }
        }
        // Only a fix handed on becomes the reference, so a run of dropped fixes still counts from
        // the last delivered one.
        mLastLocation = location;

        if (mHandler == null) {
            mListener.onLocationChanged(location);
        } else {
            // The fix object itself is posted, so it reaches the listener later as the same object
            // and is not copied.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLocationChanged(location);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(final int status) {
        if (mHandler == null) {
            mListener.onStatusChanged(status);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onStatusChanged(status);
                }
            });
        }
    }
}
