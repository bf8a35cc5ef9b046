/*
 * Drives the SDK end to end under Robolectric. It points the client policy and an NTRIP setting at
 * local ports, then builds a WzOutLocationManagerImpl from a chip-diff config that carries
 * ShadowReceiver's address. It announces connectivity and registers a listener that prints each
 * location and status. Finally it pushes five $NAV sentences one second apart and prints the RTCM
 * byte count the receiver got. The policy and pairing are set before the manager is built, and the
 * connectivity broadcast is flushed before updates are requested.
 */
package example;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzOutLocationManager;
import com.cyrenex.android.location.impl.outloc.WzOutLocationManagerImpl;
import com.cyrenex.android.net.POPClientPolicy;
import com.qx.wz.ntrip.WzNtripSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import support.ShadowReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library used the way an app uses it: a Bluetooth receiver (Robolectric's shadows play its part)
 * sends $NAV sentences, the SDK turns them into locations and feeds the receiver the RTCM corrections
 * of a third-party NTRIP caster. Run the stand-in server and caster first (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiver.class)
public class ChipDiffExample {

    @Test
    public void run() throws Exception {
        // Ports come from system properties with defaults, so running with -Dpop.port=9090 moves
        // the policy to port 9090 without editing the code.
        POPClientPolicy.CLIENT_POLICY.serverHost = "localhost";
        POPClientPolicy.CLIENT_POLICY.port = Integer.getInteger("pop.port", 8080);

        WzNtripSetting ntrip = new WzNtripSetting();
        ntrip.setHost("localhost");
        ntrip.setPort(Integer.getInteger("ntrip.port", 2101));
        ntrip.setMountpoint(System.getProperty("ntrip.mountpoint", "RTCM32"));
        ntrip.setUser(System.getProperty("ntrip.user", "rover"));
        ntrip.setPassword(System.getProperty("ntrip.password", "secret"));
        ntrip.setStartThirdSetting(true);

        ShadowReceiver.pair();
        WzChipDiffConfig config = new WzChipDiffConfig("demo-app-key", "demo-app-secret", "demo-user", ShadowReceiver.ADDRESS, 0, ntrip);
        WzOutLocationManager manager = new WzOutLocationManagerImpl(RuntimeEnvironment.getApplication(), config);
        // the system tells the SDK that the network is up
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues the broadcast on the main looper; idling runs it now, so it is
        // delivered before requestLocationUpdates is called.
        shadowOf(Looper.getMainLooper()).idle();

        manager.requestLocationUpdates(0, 0, new WzOutLocationListener() {
            @Override
            public void onLocationChanged(WzOutLocation location) {
                System.out.println(String.format(Locale.US, "location %.6f, %.6f", location.getLatitude(), location.getLongitude())
                        + " fix " + location.getExtraMap().get(WzOutLocation.FIX_QUALITY)
                        + " accuracy range " + location.getExtraMap().get(WzOutLocation.ACCURACY_RANGE) + " m");
            }

            @Override
            public void onStatusChanged(int status) {
                System.out.println("status " + status);
            }
        }, null, null);

        SimpleDateFormat time = new SimpleDateFormat("HHmmss.SS,ddMMyy", Locale.US);
        // Formatting in UTC keeps the time and date fields of each sentence independent of the
        // machine's time zone.
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < 5; i++) {
            // The first two sentences (i = 0 and 1) carry A in this field and the last three carry
            // D; i itself is also written into the last field before the asterisk.
            String quality = i < 2 ? "A" : "D";
            ShadowReceiver.send("$NAV," + time.format(new Date()) + ",3112.0900,N,12123.5320,E,12.5,0.0,0.0,"
                    + quality + ",16,8,12,0.9,1,0,20,15," + i + "*00");
            // One sentence per second, so the loop runs about five seconds in all before the byte
            // count is read and the manager is closed.
            Thread.sleep(1000);
        }
        System.out.println("RTCM bytes the receiver was sent: " + ShadowReceiver.received());
        manager.close();
    }
}
