package com.qx.wz.pop;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.POPClientPolicy;
import com.qx.wz.pop.local.ServerConfigService;
import com.qx.wz.pop.rpc.common.Protocol;
import com.qx.wz.pop.rpc.dto.ServerConfig;
import com.qx.wz.sdk.rtcm.CloudLogUploader;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubs.PopStubServer;
import support.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PopServicesTest {

    private PopStubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandIns.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void serverConfigComesFromServerAndBlankParameterThrows() throws Exception {
        ServerConfigService service = PopApiServiceFactory.getInstance(Protocol.REST, "key", "secret", "dev", context)
                .getServerConfigService();
        ServerConfig config = (ServerConfig) service.getConfigByAllConditions("dev", "key", "ANDROID_LOCATION_SDK", ServerConfig.class);
        assertEquals(1, config.getUploadLocationSecond());
        assertEquals(ServerConfig.LogLevel.DEBUG, config.getUploadLogLevel());
        try {
            service.getServerConfig("dev", " ", "ANDROID_LOCATION_SDK");
            fail();
        } catch (com.qx.wz.exception.WzException expected) {
            assertTrue(expected.getMessage().contains("appKey"));
        }
    }

    private static void assertCode(WzException.ErrorEnum expected, Runnable call) {
        try {
            call.run();
            fail();
        } catch (WzException e) {
            assertEquals(expected.code, e.getErrorCode());
        }
    }

    @Test
    public void sdkSettingRegistersAnUnknownDevice() throws Exception {
        assertCode(WzException.ErrorEnum.ERROR_SDK_SETTING_NOT_INITIALIZED, WzSdkSetting::getInstance);
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = "key";
        policy.deviceId = "device-" + System.nanoTime();
        WzSdkSetting setting = WzSdkSetting.getInstance(new POPClient(context, policy));
        setting.initDevice();
        assertNull(setting.getDevice());
        setting.registerDevice(new WzSdkConfig("key", "secret", "user"));
        long id = setting.getDevice().getId();
        setting.initDevice();
        assertEquals(id, setting.getDevice().getId());
        assertEquals("PHONE", WzSdkSetting.getInstance().getDevice().getCategory());
        // an unreachable server is a network error
        try (ServerSocket closed = new ServerSocket(0)) {
            policy.port = closed.getLocalPort();
        }
        assertCode(WzException.ErrorEnum.ERROR_NETWORK, setting::initDevice);
        assertCode(WzException.ErrorEnum.ERROR_NETWORK, () -> setting.registerDevice(new WzSdkConfig("key", "secret", "user")));
    }

    @Test
    public void cloudLogUploaderSendsLogs() throws Exception {
        new CloudLogUploader(7, "key", "secret", context).addLog("dev", "INFO", "rtcm started", "tag", "start");
        for (int i = 0; i < 100 && server.stored("appLogs").isEmpty(); i++) {
            Thread.sleep(100);
        }
        JSONObject log = (JSONObject) server.stored("appLogs").get(server.stored("appLogs").size() - 1);
        assertEquals("rtcm started", log.getString("logContent"));
        assertEquals("ntrip=7,rtcm start tag", log.getString("extra"));
    }

    @Test
    public void signatureNeedsKeyAndSecretAndIsNullWithoutLibrary() throws Exception {
        for (String[] credentials : new String[][]{{"", "secret"}, {"key", " "}}) {
            try {
                WzNativeGlueUtil.buildSignature("/rest/", null, "1", credentials[0], credentials[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        assertNull(WzNativeGlueUtil.buildSignature("/rest/", null, "1", "key", "secret"));
    }
}
