/*
 * Tests the RTCM layers at three levels: NtripAlgorithm against the shared caster,
 * WzRtcmManagerImpl against a caster of its own, and account fetching from the API server.
 * Recorder implements both callback interfaces. It keeps statuses as "code message" strings and
 * RTCM snippets in copy-on-write lists, which waitFor polls from the test thread. The shared
 * server is started in setUp, so accounts granted in one test stay valid for later ones.
 */
package com.qx.wz.sdk.rtcm;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.exception.WzException;
import com.qx.wz.ntrip.NtripAlgorithm;
import com.qx.wz.ntrip.NtripChangedCallback;
import com.qx.wz.ntrip.NtripSnippet;
import com.qx.wz.ntrip.WzNtripSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.NtripStubCaster;
import stubs.PopStubServer;
import support.StandIns;

import static com.qx.wz.sdk.magicbox.WzMagicBoxManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WzRtcmManagerImplTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private PopStubServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
    }

    @Test
    public void ntripAlgorithmGetsRtcmOrUnauthorized() throws Exception {
        Recorder recorder = new Recorder();
        // The password "secret" equals StandIns.CASTER_PASSWORD, so the caster accepts the login.
        NtripAlgorithm connected = new NtripAlgorithm(app, casterAccount(StandIns.caster, "secret"), 31.2, 121.4);
        connected.setChangedCallback(recorder);
        connected.start();
        waitFor(() -> !recorder.rtcm.isEmpty());
        assertTrue(recorder.statuses.contains(CloudLogCode.NTRIP_ICY_200_OK.getCode() + " null"));
        // The frame's first byte must be the 0xD3 preamble written by the caster, read at the
        // snippet's offset and not at index 0.
        assertEquals((byte) 0xD3, recorder.rtcm.get(0).getBuffer()[recorder.rtcm.get(0).getOffset()]);
        // a position sent while the worker closes the connection is dropped, not thrown at the caller
        recorder.onGga = () -> {
            connected.stop();
            waitFor(() -> recorder.statuses.contains(CloudLogCode.NTRIP_FINILLY_CLOSE.getCode() + " null"));
            return null;
        };
        connected.sendGga(31.2, 121.4);
        // The send must report false instead of throwing.
        assertFalse(connected.getSendGGAStatus());

        Recorder refused = new Recorder();
        // The wrong password makes the caster answer 401, so the status is NTRIP_UNAUTHORIZED and
        // no RTCM may arrive.
        NtripAlgorithm ntrip = new NtripAlgorithm(app, casterAccount(StandIns.caster, "wrong"), 31.2, 121.4);
        ntrip.setChangedCallback(refused);
        ntrip.start();
        waitFor(() -> refused.statuses.contains(CloudLogCode.NTRIP_UNAUTHORIZED.getCode() + " null"));
        ntrip.stop();
        assertTrue(refused.rtcm.isEmpty());
    }

    @Test
    public void rtcmReachesListenersUntilLastRemoveUpdateOrClose() throws Exception {
        // A caster of its own on a free port, so rtcmBytesSent counts only this manager's
        // connection.
        NtripStubCaster caster = new NtripStubCaster(0, StandIns.MOUNTPOINT, "rover", "secret");
        WzRtcmManager manager = new WzRtcmManagerImpl(app, "t3-key", "t3-secret", "t3-rtcm", "KA-120",
                casterAccount(caster, "secret"));
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Two listeners on one manager share its connection, and both receive statuses and data.
        manager.requestRtcmUpdate(first, 31.2, 121.4, null);
        manager.requestRtcmUpdate(second, 31.2, 121.4, null);
        waitFor(() -> !second.rtcm.isEmpty());
        assertTrue(first.statuses.contains(WzRtcmCodeMeaning.CONNECTEDNTRIP + " connect ntrip server success"));

        // Removing one listener must not stop the stream; the other must get a further snippet.
        manager.removeUpdate(first);
        int received = second.rtcm.size();
        waitFor(() -> second.rtcm.size() > received);
        // After the last listener is removed, the connection ends and the caster stops sending.
        manager.removeUpdate(second);
        assertCasterStops(caster);

        // A new request after that reconnects, and close must end it again.
        manager.requestRtcmUpdate(first, 31.2, 121.4, null);
        long sent = caster.rtcmBytesSent.get();
        waitFor(() -> caster.rtcmBytesSent.get() > sent);
        manager.close();
        assertCasterStops(caster);
        // Closed here because, unlike the shared caster, nothing else uses it.
        caster.close();
    }

    @Test
    public void accountComesFromTheServerOnceGranted() throws Exception {
        WzNtripSetting setting = new WzNtripSetting();
        setting.setPort(StandIns.caster.getPort());
        // The setting has no user, so the account must come from the server for the new device ID
        // t3-rtcm-account.
        WzRtcmManager manager = new WzRtcmManagerImpl(app, "t3-key", "t3-secret", "t3-rtcm-account", "KA-120", setting);
        Recorder listener = new Recorder();
        // Before a grant, the request throws 2006 and reports exactly one status, the app key
        // failure.
        assertEquals(2006, assertThrows(WzException.class,
                () -> manager.requestRtcmUpdate(listener, 31.2, 121.4, null)).getCode());
        assertEquals(Collections.singletonList(WzRtcmCodeMeaning.APPKEYIDENTIFYFAIL + " appkey identify fail"), listener.statuses);

        // After the grant, the same listener can request again and the account carries the granted
        // name.
        JSONObject account = server.grantAccount();
        manager.requestRtcmUpdate(listener, 31.2, 121.4, null);
        waitFor(() -> !listener.rtcm.isEmpty());
        assertTrue(manager.getRtcmAccount().toString().contains("wzNtripUserName='" + account.getString("name") + "'"));
        manager.close();
    }

    /**
     * Each setting built here has the caster's user, the given password and that caster's port.
     */
    private static WzNtripSetting casterAccount(NtripStubCaster caster, String password) {
        WzNtripSetting setting = new WzNtripSetting();
        setting.setPort(caster.getPort());
        setting.setUser(StandIns.CASTER_USER);
        setting.setPassword(password);
        setting.setStartThirdSetting(true);
        return setting;
    }

    /** Waits out a frame that may be under way, then checks that the caster sends no more. */
    private static void assertCasterStops(NtripStubCaster caster) throws InterruptedException {
        // The caster sends a 25-byte frame every 1000 ms. The first 1200 ms lets a frame in flight
        // finish, and any live connection would add at least one frame in the second 1200 ms.
        Thread.sleep(1200);
        long sent = caster.rtcmBytesSent.get();
        Thread.sleep(1200);
        assertEquals(sent, caster.rtcmBytesSent.get());
    }

    /**
     * Implements both interfaces because NtripAlgorithm and WzRtcmManager report through different
     * callbacks.
     */
    private static class Recorder implements NtripChangedCallback, WzRtcmChangedCallback {
        final List<String> statuses = new CopyOnWriteArrayList<>();
        final List<RtcmSnippet> rtcm = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test thread sets it while the algorithm's thread reads it in
         * getGGA.
         */
        volatile Callable<Void> onGga;

        @Override
        public void onRtcmDatachanged(RtcmSnippet rtcmUpdate) {
            rtcm.add(rtcmUpdate);
        }

        @Override
        public void onRtcmDatachanged(NtripSnippet rtcmSnippet) {
            rtcm.add(rtcmSnippet);
        }

        @Override
        public void onStatusChanged(int status, String msg) {
            statuses.add(status + " " + msg);
        }

        @Override
        public void onErrorChanged(String sourcename, WzException exception) {
        }

        @Override
        public void getGGA(String gga) {
            if (onGga != null) {
                try {
                    onGga.call();
                } catch (Exception e) {
                    // getGGA cannot throw checked exceptions, so the hook's failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
