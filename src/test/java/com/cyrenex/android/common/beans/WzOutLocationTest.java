/*
 * Robolectric tests of WzOutLocation. One writes a fully populated location to a Parcel, reads it
 * back through CREATOR and also clones it, then checks both copies field by field. The other
 * checks that compareTo orders locations by fix time. parcelOf writes the location and rewinds the
 * parcel, because reading starts at the current data position.
 */
package com.cyrenex.android.common.beans;

import android.location.Location;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WzOutLocationTest {

    @Test
    public void parcelRoundTripAndCloneKeepEveryField() {
        Location fix = new Location("gps");
        fix.setLatitude(31.2);
        fix.setLongitude(121.4);
        fix.setAccuracy(0.5f);
        fix.setTime(1234L);
        Location original = new Location("gps");
        original.setLatitude(31.3);
        Map<String, String> extras = new HashMap<>();
        extras.put(WzOutLocation.FIX_QUALITY, "RTK");
        // The assertions below take latitude, longitude, accuracy and time from fix, the original
        // location from original, and FIX_QUALITY from extras.
        WzOutLocation location = new WzOutLocation(fix, original, extras);
        location.setTech(WzLocationTech.RTK.getId());
        location.setSolutionFlag(WzOutLocation.SolutionFlag.FIX);

        WzOutLocation copy = WzOutLocation.CREATOR.createFromParcel(parcelOf(location));
        WzOutLocation clone = (WzOutLocation) location.clone();
        // the clone keeps its own map and original location
        extras.put(WzOutLocation.FIX_QUALITY, "changed");
        original.setLatitude(0);

        // Both copies were made before the changes above, so each must still show "RTK" and 31.3.
        for (WzOutLocation l : new WzOutLocation[]{copy, clone}) {
            assertEquals(31.2, l.getLatitude(), 0);
            assertEquals(121.4, l.getLongitude(), 0);
            assertEquals(0.5f, l.getAccuracy(), 0);
            assertEquals(1234L, l.getTime());
            assertEquals(WzLocationTech.RTK.getId(), l.getTech());
            assertEquals(WzOutLocation.SolutionFlag.FIX, l.getSolutionFlag());
            assertEquals("RTK", l.getExtraMap().get(WzOutLocation.FIX_QUALITY));
            assertEquals(31.3, l.getOriginalLocation().getLatitude(), 0);
        }
        // A location built without an original must come back from the parcel with a null
        // original.
        assertNull(WzOutLocation.CREATOR.createFromParcel(parcelOf(new WzOutLocation("gps"))).getOriginalLocation());
    }

    @Test
    public void ordersByFixTimeEvenMonthsApart() {
        WzOutLocation early = new WzOutLocation("gps"), late = new WzOutLocation("gps");
        // Thirty days is 2,592,000,000 ms, larger than Integer.MAX_VALUE (2,147,483,647), so the
        // order must come out right for a time gap outside the int range.
        late.setTime(30L * 24 * 3600 * 1000);
        assertTrue(early.compareTo(late) < 0);
        assertTrue(late.compareTo(early) > 0);
    }

    private static Parcel parcelOf(WzOutLocation location) {
        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        // Rewound so that CREATOR reads from the start of the written data.
        parcel.setDataPosition(0);
        return parcel;
    }
}
