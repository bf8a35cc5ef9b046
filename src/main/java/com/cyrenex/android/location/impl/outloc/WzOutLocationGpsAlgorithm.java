/*
 * Registers a LocationListener for the GPS provider on a HandlerThread it owns, so Android
 * delivers each update on that thread's looper. Each fix is wrapped as a WzOutLocation tagged GNSS
 * and handed to the callback set before start(); provider status changes go through unchanged.
 * start() creates the thread only once, and stop() removes the listener and quits the thread so a
 * later start() builds a fresh one.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.WzException;

/**
 * Fixes from the phone's own GPS provider, received on a thread of their own.
 */
public class WzOutLocationGpsAlgorithm implements WzOutLocationAlgorithm {

    private static final String TAG = "WzOutLocationGpsAlgorithm";

    private LocationManager mLocationManager;
    private WzOutLocationChangedCallback mCallback;
    private HandlerThread mHandlerThread;

    /**
     * Runs on the handler thread and dereferences mCallback, so setWzOutLocationChangedCallback
     * must come before start() or the first fix fails.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            WzOutLocation outLocation = new WzOutLocation(location);
            outLocation.setTech(WzLocationTech.GNSS.getId());
            mCallback.onLocationChanged(outLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mCallback.onStatusChanged(status);
        }

        // Provider enable and disable events are ignored; only fixes and status reach the
        // callback.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public WzOutLocationGpsAlgorithm(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void setWzOutLocationChangedCallback(WzOutLocationChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    public void start() throws WzException {
        Ulog.i(TAG, "start");
        // A second start() is ignored until stop().
        if (mHandlerThread != null) {
            return;
        }
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        // Minimum time 0 and distance 0 ask for every update the provider gives; any thinning is
        // left to WzOutLocationRequest.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener,
                mHandlerThread.getLooper());
    }

    @Override
    public void stop() throws WzException {
        Ulog.i(TAG, "stop");
        // removeUpdates runs even when start() never ran, so stop() is harmless before start.
        mLocationManager.removeUpdates(mLocationListener);
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }
}
