/*
 * Pairs "$GPGGA," and "$GPRMC," sentences into one WzOutLocation per epoch and hands it to the
 * callback, which must be set before process. process keeps the latest parser of each kind. Once
 * it has learned which of the two comes first in the stream, it emits a location each time the
 * second sentence of a pair arrives. notifyLocation takes position, altitude and fix quality from
 * GGA, and time, speed and bearing from RMC.
 */
package com.cyrenex.android.location.impl.outloc.nmea;

import android.os.SystemClock;

import net.sf.marineapi.nmea.util.GpsFixQuality;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.nmea.parser.GGAParser;
import com.cyrenex.android.location.impl.outloc.nmea.parser.RMCParser;
import net.sf.marineapi.nmea.util.Position;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

public class NmeaProcessor {
    private static final String TAG = "NmeaProcessor";

    private RMCParser mRMCParser;
    private GGAParser mGGAParser;
    private WzOutLocationChangedCallback mWzOutLocationChangedCallback;

    private WzLocationTech mLocationTech;

    /**
     * Learned once, from the first GGA and RMC pair whose times are within 500 ms, and never reset
     * afterwards.
     */
    private int mSentenceSequence = SENTENCE_SEQUENCE_UNKNOWN;

    private static final int SENTENCE_SEQUENCE_UNKNOWN = 0;
    private static final int SENTENCE_SEQUENCE_GGA_BEFORE_RMC = 1;
    private static final int SENTENCE_SEQUENCE_RMC_BEFORE_GGA = 2;

    public NmeaProcessor(WzLocationTech locationTech) {
        this.mLocationTech = locationTech;
    }

    public void setLocationChangedCallback(
            WzOutLocationChangedCallback locationChangedCallback) {
        this.mWzOutLocationChangedCallback = locationChangedCallback;
    }

    public boolean process(String sentence)
    {
        if (sentence.startsWith("$GPGGA,"))//GGA
        {
            // A sentence that does not parse leaves no parser to be paired with the next one.
            this.mGGAParser = null;
            this.mGGAParser = new GGAParser(sentence);

            // Once the order is known, every GGA emits using whichever RMC was parsed last, with
            // no time check.
            if (mSentenceSequence == SENTENCE_SEQUENCE_RMC_BEFORE_GGA) {
                return notifyLocation();
            } else if (mSentenceSequence == SENTENCE_SEQUENCE_UNKNOWN
                    && mRMCParser != null
                    && Math.abs(mGGAParser.getTime().toDate(new Date()).getTime()
                    - mRMCParser.getTime().toDate(new Date()).getTime()) < 500) {
                // The order is fixed when the two times differ by less than 500 ms either way,
                // with both converted using the current Date. For example, RMC at 08:15:30.00 and
                // then GGA at 08:15:30.20 gives 200 ms.
                mSentenceSequence = SENTENCE_SEQUENCE_RMC_BEFORE_GGA;

                Ulog.i(TAG, "RMC before GGA!");

                return notifyLocation();
            }
        } else if (sentence.startsWith("$GPRMC,"))//RMC
        {
            // Cleared first for the same reason as the GGA parser, so a failing RMC is never
            // paired.
            this.mRMCParser = null;
            this.mRMCParser = new RMCParser(sentence);

            // Mirror of the GGA branch: an RMC arriving second either emits under the known order
            // or fixes the order as GGA before RMC.
            if (mSentenceSequence == SENTENCE_SEQUENCE_GGA_BEFORE_RMC) {
                return notifyLocation();
            } else if (mSentenceSequence == SENTENCE_SEQUENCE_UNKNOWN
                    && mGGAParser != null
                    && Math.abs(mRMCParser.getTime().toDate(new Date()).getTime()
                    - mGGAParser.getTime().toDate(new Date()).getTime()) < 500) {
                mSentenceSequence = SENTENCE_SEQUENCE_GGA_BEFORE_RMC;

                Ulog.i(TAG, "GGA before RMC!");

                return notifyLocation();
            }
        }
        // Other sentences, and pairs not yet matched, return false.
        return false;
    }

    private boolean notifyLocation() {
        // If GGA has no readable fix quality, INVALID is kept and the location is still emitted;
        // only an unreadable position aborts.
        GpsFixQuality gpsFixQuality = GpsFixQuality.INVALID;
        try {
            gpsFixQuality = mGGAParser.getFixQuality();
        } catch (Exception ex) {

        }

        WzOutLocation location = new WzOutLocation(
                android.location.LocationManager.GPS_PROVIDER);
        Position position = null;
        try {
            position = mGGAParser.getPosition();
        } catch (Exception ex) {
            return false;
        }

        try {
            // Only the RMC time of day is used, placed on the current date; the RMC date is not
            // read.
            location.setTime(mRMCParser.getTime().toDate(new Date()).getTime());

            try {
                // getMethod throws when the method is absent, so the empty catch skips the call;
                // no SDK check is made here.
                Method m = location.getClass().getMethod("setElapsedRealtimeNanos",
                        long.class);

                if (m != null) {
                    location.setElapsedRealtimeNanos(SystemClock
                            .elapsedRealtimeNanos());
                }
            } catch (Exception e) {
            }

            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            location.setAltitude(mGGAParser.getAltitude());
            // The speed is passed through as parsed, without the knot conversion that NavProcessor
            // applies.
            location.setSpeed((float) mRMCParser.getSpeed());
            location.setBearing((float) mRMCParser.getCorrectedCourse());
            // Fixed default accuracy
            location.setAccuracy(1.0f);

            if (location.getExtraMap() == null) {
                location.setExtraMap(new HashMap<String, String>());
            }

            location.getExtraMap().put(WzOutLocation.FIX_QUALITY, gpsFixQuality.name());

            location.setTech(mLocationTech.getId());

            // If the callback was never set, this throws, and the catch logs the error and returns
            // false.
            mWzOutLocationChangedCallback.onLocationChanged(location);

            return true;
        } catch (Exception ex) {
            Ulog.e(TAG, ex.getMessage(), ex);
            return false;
        }
    }
}
