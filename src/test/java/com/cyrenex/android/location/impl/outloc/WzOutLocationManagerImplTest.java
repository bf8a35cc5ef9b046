/*
 * Exercises WzOutLocationManagerImpl under Robolectric against the shadowed LocationManager. GPS
 * fixes go in through the shadow's simulateLocation or straight into onLocationChanged, and the
 * tests check what reaches the WzOutLocationListener instances that Fixes collects.
 * TestProviderShadow takes over the test-provider calls so that mock-location publishing can be
 * observed, and setUp resets its static state before every test. Fixes arrive on background
 * threads, so any assertion that depends on them goes through waitFor, which advances
 * Robolectric's clock and real time together.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzGnssConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzRandomConfig;
import com.cyrenex.android.location.impl.WzSdkSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import support.StandIns;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WzOutLocationManagerImplTest.TestProviderShadow.class)
public class WzOutLocationManagerImplTest {

    /**
     * The system's test providers, which Robolectric leaves out: records what is published to
     * them after the framework's own checks.
     */
    @Implements(LocationManager.class)
    public static class TestProviderShadow extends ShadowLocationManager {
        /**
         * Static because Robolectric creates the shadow instance, not the test. The copy-on-write
         * list lets the manager's thread append while the test thread reads, and setUp clears it
         * before each test.
         */
        static final List<Location> published = new CopyOnWriteArrayList<>();
        /**
         * Set by setTestProviderEnabled and cleared by removeTestProvider. It is volatile so that
         * waitFor, on the test thread, sees the change the manager's thread makes after close.
         */
        static volatile boolean enabled;

        /**
         * The LocationManager this shadow stands for, needed so the reflector can reach its own
         * method.
         */
        @RealObject
        private LocationManager real;

        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
            TestProviderShadow.enabled = enabled;
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // The @Direct reflector call runs LocationManager's own implementation instead of this
            // shadow's, so there is no recursion and the framework's checks run first. If those
            // checks throw, the location is never recorded.
            reflector(LocationManagerReflector.class, real).setTestProviderLocation(provider, location);
            published.add(location);
        }

        @Implementation
        protected void removeTestProvider(String provider) {
            enabled = false;
        }
    }

    @ForType(LocationManager.class)
    interface LocationManagerReflector {
        @Direct
        void setTestProviderLocation(String provider, Location location);
    }

    /**
     * Collects every fix a listener receives. The copy-on-write list is read by the test thread
     * while the manager's delivery thread adds to it.
     */
    static class Fixes implements WzOutLocationListener {
        final List<WzOutLocation> list = new CopyOnWriteArrayList<>();

        @Override
        public void onLocationChanged(WzOutLocation location) {
            list.add(location);
        }

        @Override
        public void onStatusChanged(int status) {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // The constructor needs the GPS provider enabled, or it throws ERROR_CLOSED_GPS, as
        // gpsOffFailsConstruction shows.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        TestProviderShadow.published.clear();
        TestProviderShadow.enabled = false;
    }

    /**
     * Polls at most 200 rounds of 50 ms simulated plus 50 ms real time, about 10 s in all. It then
     * asserts the condition, so a timeout fails the test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // delayed posts on background loopers wait for Robolectric's clock
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds the i-th GPS fix with latitude 31 + i/1000 and time i seconds, so fix(3) is at 31.003
     * at 3000 ms. Each step is about 111 m north of the one before.
     */
    private static Location fix(int i) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(31 + i / 1000.0);
        l.setLongitude(121);
        l.setAccuracy(1);
        l.setTime(1000L * i);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * WzException must be unchecked for the Runnable to throw it. fail() throws AssertionError,
     * which is not caught here, so a call that returns normally fails the test.
     */
    private static void assertCode(WzException.ErrorEnum expected, Runnable call) {
        try {
            call.run();
            fail();
        } catch (WzException e) {
            assertEquals(expected.code, e.getErrorCode());
        }
    }

    @Test
    public void gpsFixesReachListenersUntilRemovedOrClosed() throws Exception {
        final WzOutLocationManagerImpl manager = new WzOutLocationManagerImpl(context, new WzGnssConfig("key", "secret", "user"));
        final Fixes all = new Fixes(), once = new Fixes(), probe = new Fixes();
        manager.requestLocationUpdates(0, 0, all, null, null);
        // The single-update listener should get only the first of the three fixes that follow.
        manager.requestSingleUpdate(once, null, null);
        for (int i = 1; i <= 3; i++) {
            shadowOf(lm).simulateLocation(fix(i));
        }
        waitFor(() -> all.list.size() == 3);
        // 31.001 is the latitude of fix(1), so delivery kept the simulated order.
        assertEquals(31.001, all.list.get(0).getLatitude(), 1e-9);
        assertEquals(WzLocationTech.GNSS.getId(), all.list.get(0).getTech());
        assertEquals(1, once.list.size());

        // fixes run in order on one thread: once the probe has both, the removed listener missed them
        manager.removeUpdates(all);
        manager.requestLocationUpdates(0, 0, probe, null, null);
        shadowOf(lm).simulateLocation(fix(4));
        shadowOf(lm).simulateLocation(fix(5));
        waitFor(() -> probe.list.size() == 2);
        assertEquals(3, all.list.size());
        // a minTime-0 listener gets forced fixes older and newer than the last GPS fix
        manager.initInertialForce(fix(0));
        manager.initInertialForce(fix(6));
        // The probe already had fix(4) and fix(5), so the two forced fixes make four. The third
        // carries the FORCEINERTIAL flag and the fourth keeps fix(6)'s latitude of 31.006.
        assertEquals(4, probe.list.size());
        assertEquals(WzOutLocation.SolutionFlag.FORCEINERTIAL, probe.list.get(2).getSolutionFlag());
        assertEquals(31.006, probe.list.get(3).getLatitude(), 1e-9);

        manager.close();
        // A second close must not throw; only calls made after closing report
        // ERROR_WZ_LOCATION_MANAGER_CLOSED.
        manager.close();
        assertCode(WzException.ErrorEnum.ERROR_WZ_LOCATION_MANAGER_CLOSED, () -> manager.getLastKnownLocation());
    }

    @Test
    public void networkChangesReachTheUploadersWhileAnotherManagerCloses() throws Exception {
        StandIns.start();
        WzOutLocationManagerImpl manager = new WzOutLocationManagerImpl(context, new WzGnssConfig("key", "secret", "user"));
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        // wzNetworkManagerImpl is static, so the callback registered through it must survive the
        // other manager being created and closed on the next line.
        WzOutLocationManagerImpl.wzNetworkManagerImpl.registerNetworkChangedCallback(heard::add);
        new WzOutLocationManagerImpl(context, new WzRandomConfig("key", "secret", "user")).close();
        // network up: the sync runs; with no NTRIP user it reports the network as down
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast receiver runs on the main looper, which Robolectric runs only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> heard.size() == 1);
        // network lost
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next broadcast report the loss.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        manager.close();
        // Both reports are false: the first because no NTRIP user is set, the second because the
        // network is gone.
        assertEquals(List.of(false, false), heard);
    }

    @Test
    public void gpsOffFailsConstruction() {
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        assertCode(WzException.ErrorEnum.ERROR_CLOSED_GPS,
                () -> new WzOutLocationManagerImpl(context, new WzGnssConfig("key", "secret", "user")));
    }

    @Test
    public void randomFixesHaveTechRandom() throws Exception {
        WzOutLocationManagerImpl manager = new WzOutLocationManagerImpl(context, new WzRandomConfig("key", "secret", "user"));
        final Fixes fixes = new Fixes();
        manager.requestLocationUpdates(0, 0, fixes, null, null);
        // Random fixes come without any simulated input, so waiting for the first one is enough.
        waitFor(() -> !fixes.list.isEmpty());
        manager.close();
        assertEquals(WzLocationTech.RANDOM.getId(), fixes.list.get(0).getTech());
        // The first random fix lies within 0.0001 degrees of the default latitude.
        assertEquals(WzSdkSetting.DEFUALT_LATITUDE, fixes.list.get(0).getLatitude(), 0.0001);
    }

    @Test
    public void mockLocationsGoToTestProviderUntilClose() throws Exception {
        // Mock locations are allowed in the secure settings and enabled in the config, so the
        // manager publishes its fixes to the GPS test provider.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        WzRandomConfig config = new WzRandomConfig("key", "secret", "user");
        config.setEnableMockLocation(true);
        WzOutLocationManagerImpl manager = new WzOutLocationManagerImpl(context, config);
        final Fixes fixes = new Fixes();
        manager.requestLocationUpdates(0, 0, fixes, null, null);
        waitFor(() -> !TestProviderShadow.published.isEmpty());
        Location published = TestProviderShadow.published.get(0);
        assertEquals(GPS_PROVIDER, published.getProvider());
        boolean delivered = false;
        for (WzOutLocation l : fixes.list) {
            // Each published location should also have reached the listener. Latitudes are
            // compared exactly because the same value is expected on both paths.
            delivered |= l.getLatitude() == published.getLatitude();
        }
        assertTrue(delivered);

        manager.close();
        // After close the test provider is disabled or removed. Then 2 s of simulated time and 300
        // ms of real time pass, and nothing more may be published.
        waitFor(() -> !TestProviderShadow.enabled);
        int count = TestProviderShadow.published.size();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(300);
        assertEquals(count, TestProviderShadow.published.size());
    }

    @Test
    public void minTimeAndMinDistanceThrottleFixes() {
        WzOutLocationManagerImpl manager = new WzOutLocationManagerImpl(context, new WzGnssConfig("key", "secret", "user"));
        Fixes fixes = new Fixes();
        // minTime is 1000 ms and minDistance is 50 m. At these values a fix passes only if it is
        // both that late and that far from the last delivered fix.
        manager.requestLocationUpdates(1000, 50, fixes, null, null);
        Location near = fix(3), soon = fix(3);
        near.setLatitude(31.0011); // about 11 m from fix(1)
        soon.setTime(1500);
        for (Location l : new Location[]{fix(1), near, soon, fix(2)}) {
            // onLocationChanged is called directly on the test thread, so no waiting is needed
            // before the counts are checked.
            manager.onLocationChanged(new WzOutLocation(l));
        }
        manager.close();
        // near: 2 s later but too close; soon: far but too soon; fix(2): 1 s later and 111 m away
        assertEquals(2, fixes.list.size());
        // The second delivered fix is fix(2), at latitude 31.002.
        assertEquals(31.002, fixes.list.get(1).getLatitude(), 1e-9);
    }
}
