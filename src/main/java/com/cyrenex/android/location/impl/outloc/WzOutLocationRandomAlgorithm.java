/*
 * Produces fake fixes on a HandlerThread of its own: a Runnable posted to that thread's handler
 * builds one fix, hands it to the callback and posts itself again one second later. Each fix is
 * the phone's last known GPS position, or WzSdkSetting's default when there is none, moved by a
 * small random offset in latitude and longitude, with a random accuracy and tagged RANDOM. start()
 * creates the thread and posts the first run at once; stop() removes the pending run before
 * quitting the thread.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.impl.WzSdkSetting;

import java.util.Random;

/**
 * Makes up a fix each second, a few metres around the phone's last GPS fix, or around
 * WzSdkSetting's default position when there is none.
 */
public class WzOutLocationRandomAlgorithm implements WzOutLocationAlgorithm {

    private static final String TAG = "WzOutLocationRandomAlgorithm";

    /**
     * Time between fixes; the delay is counted from the end of each run, so slow runs stretch the
     * period a little.
     */
    private static final long INTERVAL_MS = 1000;

    /**
     * Largest offset in degrees, about 11 m of latitude.
     */
    private static final double MAX_OFFSET = 0.0001;

    private LocationManager mLocationManager;
    private WzOutLocationChangedCallback mCallback;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Random mRandom = new Random();

    private Runnable mFixTask = new Runnable() {
        @Override
        public void run() {
            double latitude = WzSdkSetting.DEFUALT_LATITUDE;
            double longitude = WzSdkSetting.DEFUALT_LONGITUDE;
            // The last known position is read again on every run, so the fixes follow the real GPS
            // once it has a fix.
            Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                latitude = last.getLatitude();
                longitude = last.getLongitude();
            }

            WzOutLocation location = new WzOutLocation(LocationManager.GPS_PROVIDER);
            // Latitude and longitude get separate offsets in the range passed, plus or minus
            // MAX_OFFSET; the same offset in longitude covers fewer metres away from the equator,
            // about 7.8 m at 45 degrees.
            location.setLatitude(latitude + PublicLib.showRandomNumber(-MAX_OFFSET, MAX_OFFSET, mRandom));
            location.setLongitude(longitude + PublicLib.showRandomNumber(-MAX_OFFSET, MAX_OFFSET, mRandom));
            // Accuracy is drawn in the range passed, 1.0 to 5.0, then narrowed to float.
            location.setAccuracy((float) PublicLib.showRandomNumber(1.0, 5.0, mRandom));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setTech(WzLocationTech.RANDOM.getId());
            mCallback.onLocationChanged(location);

            // Reposting itself is what keeps the fixes coming; stop() removes this pending post.
            mHandler.postDelayed(this, INTERVAL_MS);
        }
    };

    public WzOutLocationRandomAlgorithm(Context context) {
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
        mHandler = new Handler(mHandlerThread.getLooper());
        // The first fix is built right away rather than after one interval.
        mHandler.post(mFixTask);
    }

    @Override
    public void stop() throws WzException {
        Ulog.i(TAG, "stop");
        if (mHandlerThread != null) {
            // Removing the callback before quit() means no queued run is left on the handler when
            // the thread is set to null.
            mHandler.removeCallbacks(mFixTask);
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }
}
