package com.cyrenex.android.location.impl.outloc;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.impl.outloc.nmea.NmeaTest;
import com.qx.wz.ntrip.WzNtripSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import support.ShadowReceiver;
import support.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth receiver jobs: an RTK receiver's GGA/RMC lines and a ChipDiff receiver's $NAV lines
 * become fixes, and the ChipDiff receiver gets a caster's RTCM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiver.class)
public class ReceiverTest {

    private final BlockingQueue<WzOutLocation> fixes = new LinkedBlockingQueue<>();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private WzOutLocationManager manager;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        ShadowReceiver.pair();
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.close();
            // Cleared so that a second call, from @After after a test already closed, does
            // nothing.
            manager = null;
        }
    }

    /** Starts the manager as an app does: network up, one listener. */
    private void start(WzSdkConfig config) {
        manager = new WzOutLocationManagerImpl(RuntimeEnvironment.getApplication(), config);
        // Delivers a connectivity change and runs the main looper before any listener is
        // registered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Zero interval and distance, with one listener that records every fix and status.
        manager.requestLocationUpdates(0, 0, new WzOutLocationListener() {
            @Override
            public void onLocationChanged(WzOutLocation location) {
                fixes.add(location);
            }

            @Override
            public void onStatusChanged(int status) {
                statuses.add(status);
            }
        }, null, null);
    }

    private static WzNtripSetting casterSetting() {
        WzNtripSetting setting = new WzNtripSetting();
        setting.setHost("localhost");
        setting.setPort(StandIns.caster.getPort());
        setting.setMountpoint(StandIns.MOUNTPOINT);
        return setting;
    }

    @Test
    public void rtkGgaAndRmcBecomeAFix() throws Exception {
        start(new WzRtkConfig("key", "secret", "user", ShadowReceiver.ADDRESS));
        // a pair with a bad GGA or a bad RMC gives no fix
        ShadowReceiver.send(NmeaTest.gga("080000.00", 4), NmeaTest.rmc("080000.00", 10),
                NmeaTest.bad(NmeaTest.gga("080001.00", 4)), NmeaTest.rmc("080001.00", 30),
                NmeaTest.gga("080002.00", 4), NmeaTest.bad(NmeaTest.rmc("080002.00", 40)),
                NmeaTest.gga("080003.00", 5), NmeaTest.rmc("080003.00", 20));

        // The first fix comes from the 080000 pair: GGA quality 4 gives RTK, and 10 knots becomes
        // 5.144 m/s (10 × 0.5144).
        WzOutLocation fix = fixes.poll(10, TimeUnit.SECONDS);
        assertEquals(31.2015, fix.getLatitude(), 1e-6);
        assertEquals(121.3922, fix.getLongitude(), 1e-6);
        assertEquals("RTK", fix.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals(5.144, fix.getSpeed(), 1e-3);
        // The second fix comes from the 080003 pair: quality 5 gives FRTK, and 20 knots becomes
        // 10.289 m/s.
        fix = fixes.poll(10, TimeUnit.SECONDS);
        assertEquals("FRTK", fix.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertEquals(10.289, fix.getSpeed(), 1e-3);
        // The two pairs containing a bad sentence produced no fix.
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void chipDiffNavFixesAndThirdPartyCasterRtcm() throws Exception {
        WzNtripSetting ntrip = casterSetting();
        ntrip.setUser(StandIns.CASTER_USER);
        ntrip.setPassword(StandIns.CASTER_PASSWORD);
        // Switches on the caster's own user and password.
        ntrip.setStartThirdSetting(true);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Captures stderr so that exceptions printed on background threads can be checked
        // afterwards.
        System.setErr(new PrintStream(err, true));
        try {
            start(new WzChipDiffConfig("key", "secret", "user", ShadowReceiver.ADDRESS, 0, ntrip));
            // each valid $NAV may send the caster a GGA; the caster answers with RTCM each second
            for (int i = 0; i < 40 && ShadowReceiver.received() == 0; i++) {
                ShadowReceiver.send(NmeaTest.nav('D'));
                Thread.sleep(250);
            }
            // Closed inside the try, so anything printed while shutting down is captured too.
            tearDown();
        } finally {
            System.setErr(stderr);
        }
        assertTrue(ShadowReceiver.received() > 0);
        // with no data manager on this path, nothing fails saving the RTCM, GGA, statuses or link states
        assertFalse(err.toString(), err.toString().contains("NullPointerException"));
        // The fix was queued during the loop, so polling after the close still finds it.
        WzOutLocation fix = fixes.poll(10, TimeUnit.SECONDS);
        // A $NAV built with 'D' yields DGPS.
        assertEquals("DGPS", fix.getExtraMap().get(WzOutLocation.FIX_QUALITY));
        assertFalse(fix.getExtraMap().get(WzOutLocation.ACCURACY_RANGE).isEmpty());
    }

    @Test
    public void chipDiffWithoutAccountGetsNoNtripUser() throws Exception {
        WzNtripSetting ntrip = casterSetting();
        // an address no other test has been given an account for
        start(new WzChipDiffConfig("key", "secret", "user", "0A:0B:0C:0D:0E:0F", 0, ntrip));

        // Waits up to 100 × 100 ms = 10 s until both the account failure and status 1022 have
        // appeared.
        for (int i = 0; i < 100 && !(accountFailed() && statuses.contains(1022)); i++) {
            Thread.sleep(100);
        }
        assertTrue(accountFailed());
        // the setting never got credentials, so the caster refused it (1022)
        assertEquals("", ntrip.getUser());
        assertTrue(statuses.contains(1022));
        // The receiver was sent no RTCM bytes.
        assertEquals(0, ShadowReceiver.received());
    }

    /** WzSDKAsyncTask logs the ERROR_NTRIP_ACCOUNT it catches. */
    private static boolean accountFailed() {
        // Looks through the log entries that Robolectric keeps, checking each attached throwable.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable instanceof WzException
                    && ((WzException) item.throwable).getErrorCode() == WzException.ErrorEnum.ERROR_NTRIP_ACCOUNT.code) {
                return true;
            }
        }
        return false;
    }
}
