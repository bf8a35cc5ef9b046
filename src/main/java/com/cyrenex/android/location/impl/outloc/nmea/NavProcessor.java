/*
 * Turns "$NAV," sentences into WzOutLocation fixes and hands them to the callback set by
 * setLocationChangedCallback. That callback must be set before process, or each valid fix ends in
 * a caught exception and returns false. process parses the sentence into a NAVParser, which it
 * keeps as the latest one. notifyLocation maps the parser's quality flag to a GpsFixQuality and
 * drops invalid fixes. It fills position, motion and receiver counters into the location and its
 * extra map, then appends the sentence and an accuracy-range string to a log stream.
 * getAccuracyRange builds that string and keeps mLastStatus and mEstimatedStartTime between calls,
 * so ESTIMATED results depend on earlier fixes.
 */
package com.cyrenex.android.location.impl.outloc.nmea;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import net.sf.marineapi.nmea.util.GpsFixQuality;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.PublicLib;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.nmea.parser.NAVParser;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Random;

public class NavProcessor {
    private static final String TAG = "NavProcessor";

    /**
     * Replaced on every "$NAV," sentence and read by notifyLocation and getLatestNAVParser; it is
     * kept even when the fix is then rejected as invalid.
     */
    private NAVParser mNAVParser;
    private WzOutLocationChangedCallback mWzOutLocationChangedCallback;
    private WzLocationTech mLocationTech;

    /**
     * Shared source for every random draw in getAccuracyRange.
     */
    private Random mRandom = new Random();
    /**
     * Wall-clock millis of the first ESTIMATED fix in the current run of ESTIMATED fixes; 0 means
     * no run is active, and each NORMAL or DGPS fix resets it to 0.
     */
    private long mEstimatedStartTime = 0L;
    /**
     * Tier label of the last NORMAL, DGPS or late ESTIMATED fix, used to pick the bounds for
     * ESTIMATED fixes within 10 s of the run start; it starts empty, which takes the fallback
     * branch.
     */
    private String mLastStatus = "";

    public NavProcessor(WzLocationTech locationTech) {
        this.mLocationTech = locationTech;
    }

    public void setLocationChangedCallback(
            WzOutLocationChangedCallback locationChangedCallback) {
        this.mWzOutLocationChangedCallback = locationChangedCallback;
    }

    /**
     * Returns true only when a NAV sentence yields a delivered location; other sentences return
     * false without touching state. A null sentence throws here, and an exception from the
     * NAVParser constructor propagates and leaves the previous parser in place.
     */
    public boolean process(String sentence) {
        if (sentence.startsWith("$NAV,"))//NAV
        {
            mNAVParser = new NAVParser(sentence);
            return notifyLocation(sentence);
        }
        return false;
    }

    public NAVParser getLatestNAVParser() {
        return mNAVParser;
    }

    /**
     * The result is true once the callback has been invoked, and false for an invalid quality flag
     * or for any exception while building, logging or delivering the location.
     */
    private boolean notifyLocation(String sentence) {
        int gpsFixQuality = GpsFixQuality.INVALID.toInt();

        // Quality flag: A autonomous, D differential, E estimated, N not valid
        char qualityFlag = mNAVParser.getQualityFlag();
        // Only 'A', 'D' and 'E' give a usable quality; 'N' and any other character leave INVALID,
        // so the method returns false.
        switch (qualityFlag) {
            case 'A':
                gpsFixQuality = GpsFixQuality.NORMAL.toInt();
                break;
            case 'D':
                gpsFixQuality = GpsFixQuality.DGPS.toInt();
                break;
            case 'E':
                gpsFixQuality = GpsFixQuality.ESTIMATED.toInt();
                break;
            case 'N':
                gpsFixQuality = GpsFixQuality.INVALID.toInt();
                break;
            default:
                gpsFixQuality = GpsFixQuality.INVALID.toInt();
                break;
        }

        if (gpsFixQuality == GpsFixQuality.INVALID.toInt()) {
            return false;
        }

        OutputStream outputStream = null;
        try {
            WzOutLocation location = new WzOutLocation(
                    android.location.LocationManager.GPS_PROVIDER);

            // The parsed UTC time of day is combined with the parsed date to give epoch millis.
            location.setTime(mNAVParser.getTime().toDate(mNAVParser.getUtcDate())
                    .getTime());

			/* Debug */
            long utcTime = location.getTime();
            long currentTime = System.currentTimeMillis();

            PopEventBus.debug("NAV Parse Start   UTC Time " + utcTime + "|"
                    + "Current Time " + currentTime + "|" + "IntervalTime "
                    + (currentTime - utcTime) + "|Latitude经度"
                    + location.getLatitude() + "|Longitude纬度" + location.getLongitude() + "|速度"
                    + location.getSpeed() + "|方向" + location.getBearing());
			/* Debug */

            try {
                // getMethod throws when the method is absent, so the catch below skips the call;
                // the SDK check also limits the direct call to JELLY_BEAN_MR1 and later.
                Method m = location.getClass().getMethod("setElapsedRealtimeNanos",
                        long.class);

                if (m != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                }
            } catch (Exception e) {
                PopEventBus.debug("NAV Parse Method got Exception: "
                        + e.getMessage());
            }

            location.setLatitude(mNAVParser.getPosition().getLatitude());
            location.setLongitude(mNAVParser.getPosition().getLongitude());
            location.setAltitude(mNAVParser.getAltitude());
            // Treats the parsed speed as knots: multiplying by 1.852 gives km/h and dividing by
            // 3.6 gives m/s, so 10 knots becomes 18.52 km/h, about 5.14 m/s.
            location.setSpeed((float) ((mNAVParser.getSpeed() * 1.852) / 3.6));
            location.setBearing((float) mNAVParser.getCourse());
            // Fixed default accuracy
            location.setAccuracy(1.0f);

            // Ensures a map exists before the puts below.
            if (location.getExtraMap() == null) {
                location.setExtraMap(new HashMap<String, String>());
            }

            // Stores the enum name, which here is NORMAL, DGPS or ESTIMATED, because invalid fixes
            // have already returned.
            location.getExtraMap().put(WzOutLocation.FIX_QUALITY,
                    GpsFixQuality.valueOf(gpsFixQuality).name());
            location.getExtraMap().put(WzOutLocation.SATELLITES_IN_USE,
                    mNAVParser.getSatelliteCount() + "");
            location.getExtraMap().put(WzOutLocation.BEIDOU_IN_USE,
                    mNAVParser.getBeidouCount() + "");
            location.getExtraMap().put(WzOutLocation.CN0_GREAT_THAN_40,
                    mNAVParser.getCn0GreatThan40Count() + "");
            location.getExtraMap().put(WzOutLocation.HORIZONTAL_DILUTION,
                    mNAVParser.getHorizontalDOP().trim() + "");
            location.getExtraMap().put(WzOutLocation.DGPS_AGE,
                    mNAVParser.getDgpsAge() + "");
            location.getExtraMap().put(WzOutLocation.QUALITY_FLAG,
                    mNAVParser.getQualityFlag() + "");
            location.getExtraMap()
                    .put(WzOutLocation.ERROR_FLAG, mNAVParser.getErrorFlag());
            location.getExtraMap().put(WzOutLocation.GNSS_CPU,
                    mNAVParser.getGnssCpu() + "");
            location.getExtraMap().put(WzOutLocation.INS_CPU,
                    mNAVParser.getInsCpu() + "");
            location.getExtraMap().put(WzOutLocation.LIVE_COUNT,
                    mNAVParser.getLiveCount() + "");

            // Uses the same quality name as FIX_QUALITY, and the stored value is read back below
            // for the log line. This call also updates mLastStatus and mEstimatedStartTime.
            location.getExtraMap().put(
                    WzOutLocation.ACCURACY_RANGE,
                    getAccuracyRange(
                            GpsFixQuality.valueOf(gpsFixQuality).name(),
                            mNAVParser.getSatelliteCount()));
            location.setTech(mLocationTech.getId());

			/* Debug */
            utcTime = location.getTime();
            currentTime = System.currentTimeMillis();

            PopEventBus.debug("NAV Parse End   UTC Time " + utcTime + "|"
                    + "Current Time " + currentTime + "|" + "IntervalTime "
                    + (currentTime - utcTime) + "|Latitude经度"
                    + location.getLatitude() + "|Longitude纬度" + location.getLongitude() + "|速度"
                    + location.getSpeed() + "|方向" + location.getBearing());
			/* Debug */

            outputStream = WzLogStreamUtils.createNmeaAccuracyLogStream();
            // When no stream is returned, nothing is logged. Otherwise one line, the sentence and
            // the range joined by "|" and ended by a newline, is written, and the finally block
            // closes the stream.
            if (outputStream != null) {
                outputStream.write(sentence
                        .concat("|")
                        .concat(location.getExtraMap().get(WzOutLocation.ACCURACY_RANGE))
                        .concat("\n").getBytes());
            }

            // Called last, so an exception while writing the log skips delivery and returns false.
            mWzOutLocationChangedCallback.onLocationChanged(location);

            return true;
        } catch (Exception ex) {
            Ulog.e(TAG, ex.getMessage(), ex);
            PopEventBus.debug("NAV Parse Location got Exception: "
                    + ex.getMessage());
            return false;
        } finally {
            // Runs on success and failure alike; an error on close is only printed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the accuracy as text with one decimal, e.g. a draw of 1.734 becomes "1.7". It
     * returns "" for an empty quality or any name other than NORMAL, DGPS or ESTIMATED. The three
     * ifs below are independent, but a name matches at most one of them.
     */
    public String getAccuracyRange(String quality, int satelliteCount) {
        String result = "";
        if (!TextUtils.isEmpty(quality)) {
            if (quality.equals("NORMAL")) {
                PopEventBus.debug("LocationQuality.NORMAL");
                // NORMAL tiers by satellite count: 16 or more is B1, 8 to 15 is B2, and 7 or fewer
                // is B3.
                if (satelliteCount > 15) {// B1
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(1.5,
                                    2.0, mRandom));
                    mLastStatus = "B1";
                } else if (satelliteCount > 7) {// B2
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(2.0,
                                    3.0, mRandom));
                    mLastStatus = "B2";
                } else {// B3
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(3.0,
                                    5.0, mRandom));
                    mLastStatus = "B3";
                }

                // A NORMAL fix ends any ESTIMATED run, so the next ESTIMATED fix starts a new
                // timer.
                mEstimatedStartTime = 0;
            }
            if (quality.equals("DGPS")) {
                PopEventBus.debug("LocationQuality.DGPS");
                // DGPS tiers by satellite count: 19 or more is A1, 10 to 18 is A2, 7 to 9 is A3, 5
                // to 6 is A4, and 4 or fewer is A5.
                if (satelliteCount > 18) {// A1
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(0.0,
                                    0.3, mRandom));
                    mLastStatus = "A1";
                } else if (satelliteCount > 9) {// A2
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(0.3,
                                    0.5, mRandom));
                    mLastStatus = "A2";
                } else if (satelliteCount > 6) {// A3
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(0.5,
                                    0.9, mRandom));
                    mLastStatus = "A3";
                } else if (satelliteCount > 4) {// A4
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(0.9,
                                    1.2, mRandom));
                    mLastStatus = "A4";
                } else {// A5
                    result = String
                            .format("%01.1f", PublicLib.showRandomNumber(1.2,
                                    1.5, mRandom));
                    mLastStatus = "A5";
                }

                mEstimatedStartTime = 0;
            }
            if (quality.equals("ESTIMATED")) {
                PopEventBus.debug("LocationQuality.ESTIMATED");
                // First ESTIMATED fix starts the timer; later ones depend on the time since then
                if (mEstimatedStartTime == 0) {
                    result = String.format("%01.1f",
                            PublicLib.showRandomNumber(0.0, 1.5, mRandom));
                    mEstimatedStartTime = System.currentTimeMillis();
                } else {
                    // In the first 10 s of the run, the bounds widen from the last NORMAL or DGPS
                    // tier; for example, a last tier of A2 gives 0.3 to 1.5 instead of 0.3 to 0.5.
                    // From 10 s to 30 s the bounds are fixed at 3.0 to 5.0, and after 30 s the
                    // satellite count picks a C tier.
                    long gap = System.currentTimeMillis() - mEstimatedStartTime;
                    if (gap < 10 * 1000) {
                        double accurateTemp;
                        //判断上个时间点的状态
                        if (mLastStatus.equals("A1")) {
                            accurateTemp = PublicLib.showRandomNumber(0.3, 1.0, mRandom);
                        } else if (mLastStatus.equals("A2")) {
                            accurateTemp = PublicLib.showRandomNumber(0.3, 1.5, mRandom);
                        } else if (mLastStatus.equals("A3")) {
                            accurateTemp = PublicLib.showRandomNumber(0.5, 1.9, mRandom);
                        } else if (mLastStatus.equals("A4")) {
                            accurateTemp = PublicLib.showRandomNumber(0.9, 2.2, mRandom);
                        } else if (mLastStatus.equals("A5")) {
                            accurateTemp = PublicLib.showRandomNumber(1.2, 2.8, mRandom);
                        } else if (mLastStatus.equals("B1")) {
                            accurateTemp = PublicLib.showRandomNumber(1.5, 3.0, mRandom);
                        } else if (mLastStatus.equals("B2")) {
                            accurateTemp = PublicLib.showRandomNumber(2.0, 4.0, mRandom);
                        } else if (mLastStatus.equals("B3")) {
                            accurateTemp = PublicLib.showRandomNumber(3.0, 5.0, mRandom);
                        } else {
                            // Reached when no NORMAL or DGPS fix has been seen yet, since
                            // mLastStatus is then still empty.
                            accurateTemp = PublicLib.showRandomNumber(3.0, 5.0, mRandom);
                        }
                        result = String.format("%01.1f", accurateTemp);
                    } else if (gap < 30 * 1000) {
                        result = String.format("%01.1f", PublicLib.showRandomNumber(3.0, 5.0, mRandom));
                    } else {
                        // After 30 s the C tiers use the same satellite bands and bounds as the
                        // DGPS tiers; for example, 12 satellites gives C5 with 0.3 to 0.5.
                        if (satelliteCount > 18) {// c4
                            result = String.format("%01.1f",
                                    PublicLib.showRandomNumber(0.0, 0.3, mRandom));
                            mLastStatus = "C4";
                        } else if (satelliteCount >= 10 && satelliteCount <= 18) {// C5
                            result = String.format("%01.1f",
                                    PublicLib.showRandomNumber(0.3, 0.5, mRandom));
                            mLastStatus = "C5";
                        } else if (satelliteCount >= 7 && satelliteCount <= 9) {// C6
                            result = String.format("%01.1f",
                                    PublicLib.showRandomNumber(0.5, 0.9, mRandom));
                            mLastStatus = "C6";
                        } else if (satelliteCount >= 5 && satelliteCount <= 6) {// C7
                            result = String.format("%01.1f",
                                    PublicLib.showRandomNumber(0.9, 1.2, mRandom));
                            mLastStatus = "C7";
                        } else if (satelliteCount < 5) {// C8
                            result = String.format("%01.1f",
                                    PublicLib.showRandomNumber(1.2, 1.5, mRandom));
                            mLastStatus = "C8";
                        } else {
                            result = ">5";//不可能的情况
                        }
                    }
                }
            }
        }

        return result;
    }
}
