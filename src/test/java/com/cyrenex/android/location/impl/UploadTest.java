/*
 * Robolectric tests of the upload path against a stub POP server started for each test. They cover
 * waypoints, cloud logs and network-flow records sent both by the full out-location manager and by
 * WzLogUpload and WzLocationUpload driven directly. They also cover the thread cleanup of
 * WzLogUpload and the day files written by MagicBoxLogger. Each test tags what it sends with a
 * fresh track or account id, and await polls the server's stored items for that id, so data left
 * by other tests is ignored. sdkService and provider give the uploaders a REST client and a data
 * provider whose server config is a copy of the stub's.
 */
package com.cyrenex.android.location.impl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.db.WzDatabaseHelper;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzSdkDataProvider;
import com.cyrenex.android.location.impl.outloc.WzOutLocationManagerImpl;
import com.cyrenex.android.location.impl.rpc.SDKService;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.WzSdkSwitcher;
import com.qx.wz.ntrip.WzNtripSetting;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.sdk.magicbox.log.MagicBoxLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubs.PopStubServer;
import support.ShadowReceiver;
import support.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiver.class)
public class UploadTest {

    private PopStubServer server;
    private Context context;
    /**
     * The same track and user objects are handed out by provider(), so ids set in setUp are the
     * ones the uploaders send.
     */
    private final Track track = new Track();
    private final UserInfo user = new UserInfo();

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        context = RuntimeEnvironment.getApplication();
        // nanoTime gives each test its own id on the shared stub server; the user id is set to the
        // same value.
        track.setTrackId(System.nanoTime());
        user.setId(track.getTrackId());
    }

    /** The items of that kind whose key has that value, once some have arrived (waits up to 10 s). */
    private List<JSONObject> await(String kind, String key, long value) throws InterruptedException {
        List<JSONObject> mine = new ArrayList<>();
        // Up to 100 rounds, stopping as soon as something matches.
        for (int i = 0; i < 100 && mine.isEmpty(); i++) {
            // the uploads are posted with delays on the (simulated) system clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A real pause, so background threads can finish their network calls to the stub.
            Thread.sleep(100);
            for (Object item : server.stored(kind)) {
                if (((JSONObject) item).getLongValue(key) == value) {
                    mine.add((JSONObject) item);
                }
            }
        }
        // An empty result fails the test, naming the kind that never arrived.
        assertFalse(kind + " never arrived", mine.isEmpty());
        return mine;
    }

    private SDKService sdkService() {
        // Works on a clone, so setting the protocol and app key leaves the shared default policy
        // untouched.
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = "key";
        return new POPClient(context, policy).getProxy(SDKService.class);
    }

    private WzSdkDataProvider provider() {
        // A JSON round trip turns the stub's config into a ServerConfig object, fixed at the
        // moment the provider is created.
        final ServerConfig config = JSON.parseObject(server.serverConfig.toJSONString(), ServerConfig.class);
        return new WzSdkDataProvider() {
            @Override
            public ServerConfig getServerConfig() {
                return config;
            }

            @Override
            public Track getTrack() {
                return track;
            }

            @Override
            public UserInfo getUserInfo() {
                return user;
            }
        };
    }

    @Test
    public void olderPathUploadsWaypointsLogsAndFlows() throws Exception {
        // Every await in this test matches on ntripUserId equal to this granted account id.
        long account = server.grantAccount().getLongValue("id");
        WzNtripSetting ntrip = new WzNtripSetting();
        ntrip.setHost("localhost");
        ntrip.setPort(StandIns.caster.getPort());
        ntrip.setMountpoint(StandIns.MOUNTPOINT);
        // Pairs the shadow receiver under the address passed to the config below.
        ShadowReceiver.pair();
        WzOutLocationManagerImpl manager = new WzOutLocationManagerImpl(context,
                new WzChipDiffConfig("key", "secret", "user", ShadowReceiver.ADDRESS, 0, ntrip));
        try {
            // Broadcasts a connectivity change and runs the main looper, so the manager's network
            // receiver has run before any data is sent.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // Builds the $NAV time and date fields from now, in UTC, in the layout
            // HHmmss.SS,ddMMyy.
            SimpleDateFormat time = new SimpleDateFormat("HHmmss.SS,ddMMyy", Locale.US);
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            ShadowReceiver.send("$NAV," + time.format(new Date())
                    + ",3112.0900,N,12123.5320,E,12.5,0.0,0.0,A,16,8,12,0.9,1,0,20,15,0*00");
            // 3112.0900 N is 31 degrees 12.09 minutes, i.e. 31 + 12.09/60 = 31.2015.
            assertEquals(31.2015, await("waypoints", "ntripUserId", account).get(0).getDoubleValue("latitude"), 1e-6);
            await("cloudLogs", "ntripUserId", account);
            // A positive flowSize shows that the traffic was counted.
            assertTrue(await("networkFlows", "ntripUserId", account).get(0).getLongValue("flowSize") > 0);
        } finally {
            manager.close();
        }
    }

    @Test
    public void equalLogsAreMergedAndFlowsSentOnceEach() throws Exception {
        // Cleared first, so that leftovers from other tests cannot add to the flow list compared
        // below.
        WzDatabaseHelper.getInstance(context).deleteNetworkFlow(0);
        WzLogUpload upload = new WzLogUpload("key", sdkService(), WzDatabaseHelper.getInstance(context), provider());
        try {
            // traffic stored before the track exists (under 0) and after
            upload.onEvent(new MessageEvent(11, "IN_NTRIP", 100));
            upload.onNetworkChanged(false);
            upload.onEvent(new MessageEvent(11, "IN_NTRIP", 7));
            // START, STOP, START, START: equal events merge, so the server should get two log
            // items with counts 3 and 1.
            for (int type : new int[]{EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START, EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_STOP,
                    EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START, EventTypeConstants.TYPE_OUT_LOCATION_MANAGER_START}) {
                upload.onEvent(new MessageEvent(type));
            }
            // Everything below is awaited only after this call.
            upload.onNetworkChanged(true);
            List<Long> flows = new ArrayList<>();
            for (JSONObject flow : await("networkFlows", "trackId", track.getTrackId())) {
                if (flow.getString("category").equals("IN_NTRIP")) {
                    flows.add(flow.getLong("flowSize"));
                }
            }
            // Sorted because the order of arrival is not fixed.
            Collections.sort(flows);
            // Each amount arrives once under the test's track id, and neither is doubled.
            assertEquals(List.of(7L, 100L), flows);
            List<JSONObject> logs = await("cloudLogs", "trackId", track.getTrackId());
            assertEquals(2, logs.size());
            Map<String, Integer> counts = new HashMap<>();
            for (JSONObject log : logs) {
                counts.put(log.getString("code"), log.getInteger("count"));
            }
            assertEquals(3, (int) counts.get(LogCodeEnum.TYPE_OUT_LOCATION_MANAGER_START.getCode()));
            assertEquals(1, (int) counts.get(LogCodeEnum.TYPE_OUT_LOCATION_MANAGER_STOP.getCode()));
        } finally {
            upload.gracefullyStop();
        }
    }

    /**
     * Counts live threads whose name matches exactly.
     */
    private static int threads(String name) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals(name) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void stoppedLogUploadLeavesNoThread() throws Exception {
        // A baseline, in case earlier tests left threads with this name.
        int before = threads("WzLogUpload");
        new WzLogUpload("key", sdkService(), WzDatabaseHelper.getInstance(context), provider()).gracefullyStop();
        // Waits up to 50 × 100 ms = 5 s for the thread to end.
        for (int i = 0; i < 50 && threads("WzLogUpload") > before; i++) {
            Thread.sleep(100);
        }
        assertTrue(threads("WzLogUpload") <= before);
    }

    private static void locate(WzLocationUpload upload, long time, double metresNorth, String quality) {
        WzOutLocation location = new WzOutLocation("gps");
        location.setTime(time);
        // Converts metres to degrees at 111,320 m per degree; for example, 100 m north gives about
        // 31.000898.
        location.setLatitude(31 + metresNorth / 111320);
        location.setLongitude(121);
        location.setExtraMap(Collections.singletonMap(WzOutLocation.FIX_QUALITY, quality));
        upload.onEvent(new MessageEvent(EventTypeConstants.TYPE_LOCATION_UPLOAD, null, location));
    }

    @Test
    public void waypointsCloseInTimeAndDistanceAreDropped() throws Exception {
        WzLocationUpload upload = new WzLocationUpload("key", sdkService(), WzDatabaseHelper.getInstance(context), provider());
        try {
            // before the first network callback there is no config to drop by
            locate(upload, 900_000, 0, "NORMAL");
            // Kept although only 1 s apart at the same spot, because no config exists yet.
            locate(upload, 901_000, 0, "NORMAL");
            upload.onNetworkChanged(false);
            // quick thresholds 10 s / 50 m, for DGPS the slow ones 30 s / 100 m
            locate(upload, 1_000_000, 0, "NORMAL");
            // 1 s and about 1 m after the 1_000_000 point, under both 10 s and 50 m.
            locate(upload, 1_001_000, 1, "NORMAL");    // dropped
            // About 100 m from the last kept point, beyond 50 m.
            locate(upload, 1_002_000, 100, "NORMAL");  // far enough
            locate(upload, 1_003_000, 100, "DGPS");    // other fix quality
            // 15 s after the 1_003_000 DGPS point at the same spot: over the 10 s quick limit but
            // under 30 s. The next point is 37 s after it.
            locate(upload, 1_018_000, 100, "DGPS");    // dropped: past the quick time, not the slow one
            locate(upload, 1_040_000, 100, "DGPS");    // late enough
            upload.onNetworkChanged(true);
            List<Long> times = new ArrayList<>();
            for (JSONObject waypoint : await("waypoints", "ntripUserId", user.getId())) {
                times.add(waypoint.getLong("time"));
            }
            // The waypoints arrive in time order, without the two dropped ones.
            assertEquals(List.of(900_000L, 901_000L, 1_000_000L, 1_002_000L, 1_003_000L, 1_040_000L), times);
        } finally {
            upload.gracefullyStop();
        }
    }

    @Test
    public void savedLogLinesLandInTheDaysFiles() throws Exception {
        MagicBoxLogger logger = MagicBoxLogger.getInstance();
        logger.close();
        WzSdkSwitcher.getInstance().setLogSave(true);
        try {
            // Written while saving is on, so this line must land in the day's .nmea file.
            logger.listener.onLine("$GPGGA,1");
            // Nine zero bytes pass through onData while saving is still on.
            logger.listener.onData(new byte[9]);
        } finally {
            WzSdkSwitcher.getInstance().setLogSave(false);
        }
        // Sent after saving is switched off, so the .nmea file must not contain it.
        logger.listener.onLine("$GPGGA,2");
        logger.close();
        // The day is formatted in the default time zone, matching the file names checked below.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File dir = new File(Environment.getExternalStorageDirectory(), "BDJL/location");
        assertEquals("$GPGGA,1\n", new String(Files.readAllBytes(new File(dir, day + ".nmea").toPath())));
        // Only the start of the heartbeat file is checked: the marker, the day and a dash.
        assertTrue(new String(Files.readAllBytes(new File(dir, day + ".ntrip_heart_beat").toPath()))
                .startsWith("=====Start HeartBeat===== " + day + "-"));
    }
}
