/*
 * Tests the magic-box manager end to end under Robolectric. Each test starts the shared API server
 * and caster through StandIns and marks BOX as bonded on the shadow Bluetooth adapter. It then
 * feeds $NAV sentences through ShadowReceiver and checks the statuses and fixes that the one
 * listener collects. Results arrive asynchronously, so every check polls with waitFor. Saved
 * waypoints are read from the local database and from the server's store together, because the 1 s
 * upload moves rows from one to the other. Tests that change process-wide state, such as the
 * client's port or BaseDataUploader.mServerConfig, put it back in finally.
 */
package com.qx.wz.sdk.magicbox;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.dbservice.dbObject.WaypointDO;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.pop.PopApiServiceFactory;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.pop.rpc.result.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import stubs.PopStubServer;
import support.ShadowReceiver;
import support.StandIns;

import static com.cyrenex.android.location.api.WzException.ErrorEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiver.class)
public class WzMagicBoxManagerTest {

    /** A receiver of this test's own, so no other test's NTRIP account is tied to it. */
    private static final String BOX = "00:11:22:33:44:03";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both lists are copy-on-write because the listener may be called from SDK threads while the
     * test thread reads the lists inside waitFor.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<WzOutLocation> fixes = new CopyOnWriteArrayList<>();
    private final WzOutLocationListener listener = new WzOutLocationListener() {
        @Override
        public void onLocationChanged(WzOutLocation location) {
            fixes.add(location);
        }

        @Override
        public void onStatusChanged(int status) {
            statuses.add(status);
        }
    };
    /**
     * Set anew in every setUp, but StandIns.start builds the server only once, so every test in
     * the run shares it and its stored rows.
     */
    private PopStubServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        ShadowReceiver.pair();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only BOX is bonded, so ShadowReceiver.ADDRESS counts as an unpaired receiver in the
        // constructor checks.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(BOX)));
    }

    @Test
    public void constructorChecksThrowTheirErrors() {
        WzNtripSetting ntrip = new WzNtripSetting();
        // Each call breaks exactly one argument and keeps the rest valid, so each expected error
        // code can come only from its own check.
        assertError(ERROR_CONTEXT, null, config("key", "secret", BOX, ntrip), "KA-120");
        assertError(ERROR_MAGICBOX_SDK_CONFIG, app, null, "KA-120");
        assertError(ERROR_APPKEY, app, config("", "secret", BOX, ntrip), "KA-120");
        assertError(ERROR_APPSECRET, app, config("key", "", BOX, ntrip), "KA-120");
        assertError(ERROR_MAGICBOX_ADDRESS, app, config("key", "secret", "", ntrip), "KA-120");
        assertError(ERROR_MAGICBOX_NOT_PAIRED, app, config("key", "secret", ShadowReceiver.ADDRESS, ntrip), "KA-120");
        assertError(ERROR_WZNTRIPSETTING, app, config("key", "secret", BOX, null), "KA-120");
        // All arguments are valid except the empty device type, so ERROR_DEVICETYPE is the only
        // check left to fail.
        assertError(ERROR_DEVICETYPE, app, config("key", "secret", BOX, ntrip), "");
    }

    @Test
    public void pairedReceiverGetsStatusesFixesAccountAndRtcm() throws Exception {
        WzMagicBoxManager manager = requestUpdates();
        ShadowReceiver.send(nav(0, "3112.0900", 'D'));
        // By the first fix, the first four statuses must already have arrived, in the order 4000,
        // 2006, 4004, 4007.
        waitFor(() -> fixes.size() == 1);
        // the stand-in has no paid account for this receiver: 21104 becomes 2006
        assertEquals(Arrays.asList(4000, 2006, 4004, 4007), statuses.subList(0, 4));
        // The latitude 3112.0900 is ddmm.mmmm, so 31 + 12.09 / 60 = 31.2015. The longitude
        // 12123.5320 gives 121 + 23.532 / 60 = 121.3922.
        assertEquals(31.2015, fixes.get(0).getLatitude(), 1e-6);
        assertEquals(121.3922, fixes.get(0).getLongitude(), 1e-6);
        // No account has been granted yet, so the RTCM account has no NTRIP user name.
        assertTrue(manager.getWzRtcmAccount().toString().contains("wzNtripUserName='null'"));

        // a new request fetches the account again; the receiver then gets the caster's RTCM
        JSONObject account = server.grantAccount();
        // Same listener, zero interval and distance, and no extra arguments, just as in
        // requestUpdates. Only the newly granted account differs.
        manager.requestLocationUpdates(0, 0, listener, null, null);
        waitFor(() -> ShadowReceiver.received() > 0);
        String rtcmAccount = manager.getWzRtcmAccount().toString();
        assertTrue(rtcmAccount, rtcmAccount.contains("wzAppkey='t3-key', wzDeviceID='" + BOX + "', wzDeviceType='KA-120'"));
        assertTrue(rtcmAccount, rtcmAccount.contains("wzNtripUserName='" + account.getString("name") + "'"));

        // Closing must report 4001 and 4005. After that, getLastKnownLocation throws instead of
        // returning a stale fix.
        manager.close();
        assertTrue(statuses.containsAll(Arrays.asList(4001, 4005)));
        assertThrows(WzException.class, manager::getLastKnownLocation);
    }

    @Test
    public void savesLocationsByTimeDistanceAndFixQuality() throws Exception {
        WzMagicBoxManager manager = requestUpdates();
        // seconds, latitude (3112.1224 lies 60 m north of 3112.0900) and fix quality; the server
        // config saves NORMAL fixes after 10 s or 50 m, DGPS fixes after 30 s or 100 m
        ShadowReceiver.send(nav(0, "3112.0900", 'A'), nav(5, "3112.0900", 'A'), nav(11, "3112.0900", 'A'),
                nav(12, "3112.1224", 'A'), nav(13, "3112.1224", 'D'), nav(33, "3112.0900", 'D'),
                nav(44, "3112.1224", 'D'));
        // Waits for second 44 because it is the last fix expected to be saved. With 1 s uploads,
        // it may be in the database or already on the server.
        waitFor(() -> saved().contains(44L));
        // Worked through: 0 is the first fix. 5 is only 5 s later and 0 m away, so it is not
        // saved. 11 is 11 s after 0, so it is saved. 12 is 60 m from 11, so it is saved. 13 has
        // the same position 1 s later but its quality goes from A to D, so it is saved. 33 is 20 s
        // and 60 m after 13, under the DGPS 30 s and 100 m limits, so it is not saved. 44 is 31 s
        // after 13, so it is saved.
        assertEquals(new TreeSet<>(Arrays.asList(0L, 11L, 12L, 13L, 44L)), saved());
        // All seven fixes reach the listener, whether saved or not.
        assertEquals(7, fixes.size());
        manager.close();
    }

    @Test
    public void unreachableServerStillStartsTheReceiver() throws Exception {
        // the services' client, pointed at a closed port
        PopApiServiceFactory.getInstance(Protocol.REST, "t3-offline", "t3-secret", BOX, app);
        // getInstance runs first so that the factory's static mPOPClient is set before reflection
        // reads it here.
        Field client = PopApiServiceFactory.class.getDeclaredField("mPOPClient");
        client.setAccessible(true);
        POPClientPolicy policy = ((POPClient) client.get(null)).policy;
        int port = policy.port;
        // Kept so it can be restored afterwards, since this manager's app key may leave a
        // different server config in the shared static.
        ServerConfig shared = BaseDataUploader.mServerConfig;
        // The socket binds a free port and closes at the end of the block, so connections to that
        // port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            policy.port = closed.getLocalPort();
        }
        // an app key whose server config no other test has fetched
        WzMagicBoxManager manager = WzMagicBoxFactory.getWzMagicBoxManager(app, config("t3-offline", "t3-secret", BOX, new WzNtripSetting()), "KA-120");
        try {
            manager.requestLocationUpdates(0, 0, listener, null, null);
            // The receiver connection must open even though the server config fetch fails. Sending
            // before the socket exists would lose the sentence.
            waitFor(() -> ShadowReceiver.socket != null);
            ShadowReceiver.send(nav(0, "3112.0900", 'D'));
            waitFor(() -> fixes.size() == 1);
        } finally {
            // The port goes back before close, so that any calls made while closing reach the
            // working server again.
            policy.port = port;
            manager.close();
            BaseDataUploader.mServerConfig = shared;
        }
    }

    @Test
    public void algorithmRestartsNtripWithTheSettingItIsGiven() throws Exception {
        // the config's own setting has no account; the one given later has the caster's
        WzNtripSetting own = new WzNtripSetting();
        own.setPort(StandIns.caster.getPort());
        WzNtripSetting given = new WzNtripSetting();
        given.setPort(StandIns.caster.getPort());
        given.setUser(StandIns.CASTER_USER);
        given.setPassword(StandIns.CASTER_PASSWORD);
        // The config carries the setting without an account. Only the later setNtripSetting call
        // can let the caster accept the login.
        MagicBoxAlgorithm algorithm = new MagicBoxAlgorithm(app, config("key", "secret", BOX, own), null);
        algorithm.setWzOutLocationChangedCallback(new WzOutLocationChangedCallback() {
            @Override
            public void onLocationChanged(WzOutLocation location) {
                fixes.add(location);
            }

            @Override
            public void onStatusChanged(int status) {
                statuses.add(status);
            }
        });
        // Set before start, because the RTCM that the receiver gets is the proof that this setting
        // was used.
        algorithm.setNtripSetting(given);
        algorithm.start();
        waitFor(() -> ShadowReceiver.received() > 0);
        // stopped and started again, the receiver gets the caster's RTCM again
        algorithm.stop();
        // The count is taken after stop, so any further rise can come only from the second start
        // reconnecting with the given setting.
        long before = ShadowReceiver.received();
        algorithm.start();
        waitFor(() -> ShadowReceiver.received() > before);
        algorithm.stop();
    }

    @Test
    public void serverCodesBecomeStatusCodes() throws Exception {
        // Code 0 returns without throwing. The exceptions below are
        // com.qx.wz.exception.WzException, a different class from the imported location
        // WzException.
        ServerResultChecker.checkResult(new Result<>(0, "success"));
        assertEquals(ServerErrorCode.RESULT_IS_NULL.getCode(), assertThrows(com.qx.wz.exception.WzException.class,
                () -> ServerResultChecker.checkResult(null)).getCode());
        // Pairs of server code and expected status code. 12345 stands for any unlisted code and
        // must map to 2008.
        int[][] codes = {{4001, 2001}, {21100, 2002}, {21101, 2003}, {21102, 2004}, {21103, 2005},
                {21104, 2006}, {21105, 2007}, {21106, 2010}, {1016, 1005}, {12345, 2008}};
        for (int[] code : codes) {
            // The status code changes, but the server's message must come through unchanged.
            com.qx.wz.exception.WzException e = assertThrows(com.qx.wz.exception.WzException.class,
                    () -> ServerResultChecker.checkResult(new Result<>(code[0], "message " + code[0])));
            assertEquals(code[1], e.getCode());
            assertEquals("message " + code[0], e.getMessage());
        }
    }

    /** A manager for the receiver, with the SDK's own NTRIP account at the stand-in caster. */
    private WzMagicBoxManager requestUpdates() {
        // Only the port is set, with no user or password, so the NTRIP account has to come from
        // the server for app key t3-key.
        WzNtripSetting ntrip = new WzNtripSetting();
        ntrip.setPort(StandIns.caster.getPort());
        WzMagicBoxManager manager = WzMagicBoxFactory.getWzMagicBoxManager(app, config("t3-key", "t3-secret", BOX, ntrip), "KA-120");
        manager.requestLocationUpdates(0, 0, listener, null, null);
        return manager;
    }

    private static WzChipDiffConfig config(String key, String secret, String box, WzNtripSetting ntrip) {
        return new WzChipDiffConfig(key, secret, "t3-user", box, 0, ntrip);
    }

    /**
     * Compares the enum's code with getErrorCode of the exception that the factory throws.
     */
    private static void assertError(WzException.ErrorEnum error, Context context, WzChipDiffConfig config, String type) {
        assertEquals(error.code, assertThrows(WzException.class,
                () -> WzMagicBoxFactory.getWzMagicBoxManager(context, config, type)).getErrorCode());
    }

    /** A $NAV sentence of 1 February 2003, that many seconds after 10:00:00. */
    private static String nav(int second, String latitude, char quality) {
        // For example, nav(5, "3112.0900", 'A') gives a sentence timed 100005.00, with the fixed
        // east longitude and 'A' as the quality field.
        return String.format("$NAV,1000%02d.00,010203,%s,N,12123.5320,E,12.5,0.0,0.0,%c,16,8,12,0.9,1,0,20,15,0*00",
                second, latitude, quality);
    }

    /** Seconds of the 2003 fixes saved so far: still in the local store or already uploaded. */
    private Set<Long> saved() {
        List<Object> rows = new ArrayList<>();
        // Reads at most 1000 waypoints; each row's JSON value holds the fix time.
        for (WaypointDO row : WzDBHelper.getInstance(app).selectWaypoints(1000)) {
            rows.add(JSON.parseObject(row.getJsonValue()));
        }
        rows.addAll(server.stored("waypoints"));
        Set<Long> seconds = new TreeSet<>();
        for (Object row : rows) {
            long time = ((JSONObject) row).getLongValue("time");
            // Keeps only times within the year that nav dates its fixes, so rows saved by other
            // tests are ignored.
            if (time > 1041379200000L && time < 1072915200000L) {
                // All fixes fall within minute 10:00, so the second of the minute is the nav
                // second itself.
                seconds.add(time / 1000 % 60);
            }
        }
        return seconds;
    }

    /**
     * Polls up to 200 times, 100 ms apart, for about 20 s. It is public static so that
     * WzRtcmManagerImplTest can reuse it.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // Checks the condition once more, so that a timeout fails here instead of passing
        // silently.
        assertTrue(condition.call());
    }
}
