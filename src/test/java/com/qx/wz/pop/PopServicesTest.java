package com.qx.wz.pop;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.impl.WzSdkSetting;
import com.cyrenex.android.net.POPClient;
import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.cyrenex.android.net.connector.HttpConnectRequestCallable;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
            // A blank app key is rejected, and the message names appKey.
            service.getServerConfig("dev", " ", "ANDROID_LOCATION_SDK");
            fail();
        } catch (com.qx.wz.exception.WzException expected) {
            assertTrue(expected.getMessage().contains("appKey"));
        }
    }

    /**
     * fail() throws AssertionError, which the catch below does not take, so a call that returns
     * normally fails the test.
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
    public void sdkSettingRegistersAnUnknownDevice() throws Exception {
        // Before any POPClient is given, the no-argument getInstance reports the setting as not
        // initialized.
        assertCode(WzException.ErrorEnum.ERROR_SDK_SETTING_NOT_INITIALIZED, WzSdkSetting::getInstance);
        // A clone, so changing the protocol, key, device and later the port leaves the shared
        // default policy untouched.
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.protocol = "rest";
        policy.appKey = "key";
        policy.deviceId = "device-" + System.nanoTime();
        WzSdkSetting setting = WzSdkSetting.getInstance(new POPClient(context, policy));
        setting.initDevice();
        assertNull(setting.getDevice());
        setting.registerDevice(new WzSdkConfig("key", "secret", "user"));
        long id = setting.getDevice().getId();
        // A second initDevice finds the registered device, with the same id.
        setting.initDevice();
        assertEquals(id, setting.getDevice().getId());
        assertEquals("PHONE", WzSdkSetting.getInstance().getDevice().getCategory());
        // a chip-diff config is a box, in either argument order
        setting.registerDevice(new WzChipDiffConfig("key", "secret", "user", 0, "00:11:22:33:44:55", null));
        assertEquals("CHIP_DIFF_BOX", setting.getDevice().getCategory());
        // an unreachable server is a network error
        try (ServerSocket closed = new ServerSocket(0)) {
            // The POPClient reads this same policy object, so the new port applies to the calls
            // below.
            policy.port = closed.getLocalPort();
        }
        assertCode(WzException.ErrorEnum.ERROR_NETWORK, setting::initDevice);
        assertCode(WzException.ErrorEnum.ERROR_NETWORK, () -> setting.registerDevice(new WzSdkConfig("key", "secret", "user")));
    }

    @Test
    public void cloudLogUploaderSendsLogs() throws Exception {
        new CloudLogUploader(7, "key", "secret", context).addLog("dev", "INFO", "rtcm started", "tag", "start");
        // Waits up to 10 s for the upload, which happens on another thread.
        for (int i = 0; i < 100 && server.stored("appLogs").isEmpty(); i++) {
            Thread.sleep(100);
        }
        JSONObject log = (JSONObject) server.stored("appLogs").get(server.stored("appLogs").size() - 1);
        assertEquals("rtcm started", log.getString("logContent"));
        // The NTRIP id 7 and the "tag" and "start" arguments end up in the extra field.
        assertEquals("ntrip=7,rtcm start tag", log.getString("extra"));
    }

    @Test
    public void signatureNeedsKeyAndSecretAndIsNullWithoutLibrary() throws Exception {
        // An empty key or a blank secret is rejected with IllegalArgumentException.
        for (String[] credentials : new String[][]{{"", "secret"}, {"key", " "}}) {
            try {
                WzNativeGlueUtil.buildSignature("/rest/", null, "1", credentials[0], credentials[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // With valid arguments the result is null here, because no native library is loaded in
        // this JVM.
        assertNull(WzNativeGlueUtil.buildSignature("/rest/", null, "1", "key", "secret"));
    }

    @Test
    public void cachedAnswerLastsMaxAgeSecondsAndThePathKeySigns() throws Exception {
        // a server of its own, which names Cache-Control as servers commonly do
        ServerSocket http = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        List<String> paths = new CopyOnWriteArrayList<>();
        Thread serving = new Thread(() -> {
            while (true) {
                try (Socket socket = http.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Keeps only the path: the second token of the request line, cut at a space or
                    // '?'.
                    paths.add(in.readLine().split("[ ?]")[1]);
                    // Skips the headers up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                    }
                    // The body {"code":0} is 10 bytes, which matches Content-Length. max-age=5
                    // lets the answer be reused for 5 seconds.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nCache-Control: max-age=5, private\r\n"
                            + "Connection: close\r\nContent-Length: 10\r\n\r\n{\"code\":0}").getBytes());
                } catch (IOException e) {
                    // accept throws once http is closed at the end, and that ends the serving
                    // thread.
                    return;
                }
            }
        });
        serving.start();
        POPClientPolicy policy = POPClientPolicy.CLIENT_POLICY.clone();
        policy.appKey = "key";
        policy.deviceId = "dev";
        POPMessage msg = new POPMessage();
        msg.name = "SdkService.getServerConfig";
        msg.protocol = "rest";
        msg.client = new POPClient(context, policy);
        // a message policy without a key falls back to the client's, for the path and the signature
        msg.policy = policy.clone();
        // appKey is null in the message policy, so the client policy's "key" fills the path; the
        // secret comes from here.
        msg.policy.appKey = null;
        msg.policy.appSecret = "secret";
        msg.policy.port = http.getLocalPort();
        // Caching is switched on, with a key unique to this run.
        msg.cacheType = 1;
        msg.cacheKey = "config" + System.nanoTime();
        List<Object> answers = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(100);
            // call() runs on the test thread, so each answer is in the list by the time it
            // returns.
            new HttpConnectRequestCallable<>(msg, JSONObject.class, new FeedbackCallback<JSONObject>() {
                @Override
                public void feedbackBody(JSONObject body) {
                    answers.add(body);
                }

                @Override
                public void failed(Exception e) {
                    answers.add(e);
                }
            }, "test").call();
        }
        http.close();
        // Both calls get the body, yet the server saw only one request, so the second answer came
        // from the cache within the 5 s.
        assertEquals("[{\"code\":0}, {\"code\":0}]", answers.toString());
        // The path is /rest/, then the service name, the fallback app key and the device id.
        assertEquals(List.of("/rest/SdkService.getServerConfig/key/dev"), paths);
    }
}
