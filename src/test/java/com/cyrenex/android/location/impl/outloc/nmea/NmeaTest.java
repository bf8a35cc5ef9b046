/*
 * Feeds hand-built NMEA sentences to NmeaProcessor and $NAV sentences to NavProcessor, then checks
 * the fixes they pass to a collecting callback. nmea() gives GGA and RMC sentences real checksums,
 * while bad() produces a sentence with a wrong one. The processors keep state between calls: they
 * pair a GGA with an RMC of the same time and track runs of estimated $NAV fixes. The order of
 * calls in each test is therefore part of what is checked.
 */
package com.cyrenex.android.location.impl.outloc.nmea;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the receiver jobs rest on: GGA/RMC pairing, $NAV quality flags and accuracy tiers.
 */
@RunWith(RobolectricTestRunner.class)
public class NmeaTest {

    /**
     * JUnit makes a fresh instance for each test, so this list holds only that test's fixes.
     */
    private final List<WzOutLocation> fixes = new ArrayList<>();
    private final WzOutLocationChangedCallback callback = new WzOutLocationChangedCallback() {
        @Override
        public void onLocationChanged(WzOutLocation location) {
            fixes.add(location);
        }

        @Override
        public void onStatusChanged(int status) {
        }
    };

    /** A sentence with its real checksum. */
    private static String nmea(String body) {
        // The checksum is the XOR of every character between '$' and '*', written as two uppercase
        // hex digits.
        int checksum = 0;
        for (char c : body.toCharArray()) {
            checksum ^= c;
        }
        return String.format("$%s*%02X", body, checksum);
    }

    public static String gga(String time, int quality) {
        // The position fields are degrees and minutes: 31 + 12.09/60 = 31.2015 and 121 + 23.532/60
        // = 121.3922, the values the tests expect.
        return nmea("GPGGA," + time + ",3112.0900,N,12123.5320,E," + quality + ",12,0.9,12.5,M,0.0,M,,");
    }

    public static String rmc(String time) {
        return rmc(time, 1.5);
    }

    public static String rmc(String time, double knots) {
        return nmea("GPRMC," + time + ",A,3112.0900,N,12123.5320,E," + knots + ",90.0,161224,,,A");
    }

    /** The sentence with a wrong checksum. */
    public static String bad(String sentence) {
        // Changes the last checksum digit to 0, or to 1 if it already is 0, so the result always
        // differs from the real checksum.
        return sentence.substring(0, sentence.length() - 1) + (sentence.endsWith("0") ? "1" : "0");
    }

    public static String nav(char quality) {
        // Only the quality character varies between calls.
        return "$NAV,080000.00,161224,3112.0900,N,12123.5320,E,12.5,0.0,0.0," + quality + ",16,8,12,0.9,1,0,20,15,0*00";
    }

    @Test
    public void ggaAndRmcOfTheSameTimeMakeOneFix() {
        NmeaProcessor processor = new NmeaProcessor(WzLocationTech.RTK);
        processor.setLocationChangedCallback(callback);
        // This GGA at 080000 never gets an RMC partner, so its quality 4 never shows up among the
        // fixes.
        assertFalse(processor.process(gga("080000.00", 4)));
        // a second later: not the GGA's partner
        assertFalse(processor.process(rmc("080001.00")));
        // the GGA of the RMC's time closes the pair, and fixes the order RMC, GGA
        assertTrue(processor.process(gga("080001.00", 5)));
        assertFalse(processor.process(rmc("080002.00")));
        assertTrue(processor.process(gga("080002.00", 2)));
        // a bad RMC leaves nothing for the next GGA to pair with
        try {
            // Whether the bad sentence throws or returns, it must not be kept for pairing.
            processor.process(bad(rmc("080003.00")));
        } catch (RuntimeException expected) {
        }
        assertFalse(processor.process(gga("080003.00", 2)));

        // There are two fixes: the quality 5 pair, reported as FRTK, and the quality 2 pair,
        // reported as DGPS.
        assertEquals(2, fixes.size());
        assertEquals(31.2015, fixes.get(0).getLatitude(), 1e-6);
        assertEquals(121.3922, fixes.get(0).getLongitude(), 1e-6);
        assertEquals("FRTK", fixes.get(0).getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals("DGPS", fixes.get(1).getExtraMap().get(WzOutLocation.FIX_QUALITY));
    }

    @Test
    public void navQualityFlagsMapToFixQualities() {
        NavProcessor processor = new NavProcessor(WzLocationTech.CHIP_DIFF);
        processor.setLocationChangedCallback(callback);
        // A, D and E each give a fix; N and X give none.
        assertTrue(processor.process(nav('A')));
        assertTrue(processor.process(nav('D')));
        assertTrue(processor.process(nav('E')));
        assertFalse(processor.process(nav('N')));
        assertFalse(processor.process(nav('X')));

        assertEquals(3, fixes.size());
        assertEquals("NORMAL", fixes.get(0).getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals("DGPS", fixes.get(1).getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals("ESTIMATED", fixes.get(2).getExtraMap().get(WzOutLocation.FIX_QUALITY));
        // The $NAV position uses the same degrees-and-minutes fields as the GGA, which gives
        // 31.2015 again.
        assertEquals(31.2015, fixes.get(1).getLatitude(), 1e-6);
    }

    @Test
    public void navAccuracyFollowsQualityAndSatelliteTiers() {
        NavProcessor processor = new NavProcessor(WzLocationTech.CHIP_DIFF);
        // both sides of each tier's satellite bound: {quality, satellites, min, max}
        Object[][] tiers = {{"NORMAL", 16, 1.5, 2.0}, {"NORMAL", 15, 2.0, 3.0}, {"NORMAL", 8, 2.0, 3.0},
                {"DGPS", 19, 0.0, 0.3}, {"DGPS", 18, 0.3, 0.5}, {"DGPS", 10, 0.3, 0.5}, {"DGPS", 9, 0.5, 0.9},
                {"DGPS", 7, 0.5, 0.9}, {"DGPS", 6, 0.9, 1.2}, {"DGPS", 5, 0.9, 1.2}, {"DGPS", 4, 1.2, 1.5},
                {"NORMAL", 7, 3.0, 5.0}};
        // Each row is drawn twenty times because the accuracy is random within its tier. Both
        // bounds are inclusive.
        for (Object[] tier : tiers) {
            assertRange(processor, (String) tier[0], (Integer) tier[1], (Double) tier[2], (Double) tier[3], 20);
        }
        // an estimated run starts in 0-1.5, then widens from the last tier (B3) for 10 s
        assertRange(processor, "ESTIMATED", 20, 0.0, 1.5, 1);
        assertRange(processor, "ESTIMATED", 20, 3.0, 5.0, 20);
        // a DGPS fix ends the run
        assertRange(processor, "DGPS", 4, 1.2, 1.5, 1);
        assertRange(processor, "ESTIMATED", 20, 0.0, 1.5, 1);
        // An unknown quality gives an empty string rather than a number.
        assertEquals("", processor.getAccuracyRange("INVALID", 20));
    }

    private static void assertRange(NavProcessor processor, String quality, int satellites, double min, double max, int draws) {
        for (int i = 0; i < draws; i++) {
            // The range comes back as a string, and parsing fails the test if it is not a number.
            double range = Double.parseDouble(processor.getAccuracyRange(quality, satellites));
            assertTrue(quality + " " + satellites + ": " + range, range >= min && range <= max);
        }
    }
}
