package com.qx.wz.dataservice;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.dataservice.common.CloudLogLevel;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.dataservice.dataManager.ChipDiffDataManager;
import com.qx.wz.dataservice.dataManager.GeneralDataManager;
import com.qx.wz.dataservice.dataManager.LocationDataManager;
import com.qx.wz.dataservice.dataUploader.BaseDataUploader;
import com.qx.wz.dbservice.dbHelper.WzDBHelper;
import com.qx.wz.pop.rpc.dto.ServerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.PopStubServer;
import support.StandIns;

import static com.qx.wz.sdk.magicbox.WzMagicBoxManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private static final WzSdkType TYPE = WzSdkType.ANDROID_LOCATION_SDK;

    private PopStubServer server;
    private Context context;
    private final long track = System.nanoTime();

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** This test's items of that kind on the stand-in, waiting up to 10 s for one with the field. */
    private List<JSONObject> await(String kind, String field, Object value) throws InterruptedException {
        List<JSONObject> mine = new ArrayList<>();
        // Up to 100 rounds, each idling 1 s of simulated main-looper time and 100 ms of real time.
        for (int i = 0; i < 100; i++) {
            mine.clear();
            for (Object item : server.stored(kind)) {
                if (((JSONObject) item).getLongValue("trackId") == track) {
                    mine.add((JSONObject) item);
                }
            }
            for (JSONObject item : mine) {
                // The match is on the string form, so 31.2 must arrive as "31.2" and 123 as "123".
                // Once any item matches, all of this track's items of that kind are returned.
                if (String.valueOf(value).equals(item.getString(field))) {
                    return mine;
                }
            }
            // the uploaders post with delays on the (simulated) system clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // On timeout the message lists the items of this track that did arrive.
        throw new AssertionError(kind + " with " + field + "=" + value + " never arrived: " + mine);
    }

    @Test
    public void savedDataIsUploaded() throws Exception {
        // a stored log row that reads as nothing, and another track's traffic
        WzDBHelper store = WzDBHelper.getInstance(context);
        store.insertCloudLog("null");
        // Five bytes of IN_NTRIP traffic on track + 1, which must still be there at the end.
        store.insertNetworkFlow(track + 1, NetworkFlowType.IN_NTRIP.name(), 5);
        LocationDataManager manager = LocationDataManager.getLocationDataManager(context, "key", "secret", "dev", track, TYPE);
        try {
            WzOutLocation location = new WzOutLocation("gps");
            location.setLatitude(31.2);
            manager.saveLocation(location);
            manager.saveCloudLog("LOG_CODE", CloudLogLevel.WARN, "hello", 1);
            manager.saveNetworkFlow("dev", NetworkFlowType.IN_NTRIP.name(), 100, "");
            manager.saveNetworkFlow("dev", NetworkFlowType.IN_NTRIP.name(), 23, "");
            // Exactly one waypoint arrives for this track.
            assertEquals(1, await("waypoints", "latitude", 31.2).size());
            assertEquals("hello", await("cloudLogs", "code", "LOG_CODE").get(0).getString("message"));
            // The two flows of 100 and 23 arrive as one item of 123.
            assertEquals("IN_NTRIP", await("networkFlows", "flowSize", 123).get(0).getString("flowType"));
            // once this track's traffic is deleted, the next run still leaves the other track's
            waitFor(() -> store.countFlowSize(track, NetworkFlowType.IN_NTRIP.name()) == 0);
            // A later save is still uploaded after the first batch was deleted.
            manager.saveNetworkFlow("dev", NetworkFlowType.IN_NTRIP.name(), 7, "");
            await("networkFlows", "flowSize", 7);
            assertEquals(5, store.countFlowSize(track + 1, NetworkFlowType.IN_NTRIP.name()));
        } finally {
            // Closing in finally stops this manager's uploaders even when an assertion fails.
            manager.closeDataManager();
        }
    }

    @Test
    public void levelledLogsBelowTheConfiguredLevelAreDropped() throws Exception {
        // Kept so the static config can be put back at the end, because the chip-diff manager
        // below is given a config of its own.
        ServerConfig shared = BaseDataUploader.mServerConfig;
        // the uploaders' config (cloudLogUploadLevel 2 by default)
        GeneralDataManager general = GeneralDataManager.getGeneralDataManager(context, "key", "secret", "dev", track, TYPE);
        try {
            // Under the default level, INFO and a null level are not uploaded, while WARN is.
            general.saveCloudLog("INFO_CODE", CloudLogLevel.INFO, "", 1);
            general.saveCloudLog("NO_LEVEL", null, "", 1);
            general.saveCloudLog("WARN_CODE", CloudLogLevel.WARN, "", 1);
            // At this point this track has only the WARN log.
            assertEquals(1, await("cloudLogs", "code", "WARN_CODE").size());
        } finally {
            general.closeDataManager();
        }
        // a config of its own
        ServerConfig config = JSON.parseObject(server.serverConfig.toJSONString(), ServerConfig.class);
        config.setCloudLogUploadLevel(CloudLogLevel.DEBUG.getValue());
        ChipDiffDataManager chipDiff = ChipDiffDataManager.getChipDiffDataManager(context, "key", "secret", "dev", track, TYPE, config);
        try {
            chipDiff.saveCloudLog("DEBUG_CODE", CloudLogLevel.DEBUG, "", 1);
            // There are now two logs: the earlier WARN and this DEBUG one, which passes under the
            // DEBUG level.
            assertEquals(2, await("cloudLogs", "code", "DEBUG_CODE").size());
        } finally {
            chipDiff.closeDataManager();
            // Restores the shared static so later tests see the config they had before.
            BaseDataUploader.mServerConfig = shared;
        }
    }
}
