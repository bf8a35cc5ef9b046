/*
 * Keeps one caster and one API server for the whole run. The caster is built first because the
 * server takes it to let granted accounts log in.
 */
package support;

import com.cyrenex.android.net.POPClientPolicy;

import stubs.NtripStubCaster;
import stubs.PopStubServer;

/**
 * One API stand-in and one caster for the whole test run, on free ports of this machine, with
 * POPClientPolicy.CLIENT_POLICY pointed at the API stand-in.
 */
public class StandIns {

    public static final String MOUNTPOINT = "RTCM32";
    public static final String CASTER_USER = "rover";
    public static final String CASTER_PASSWORD = "secret";

    public static PopStubServer server;
    public static NtripStubCaster caster;

    public static synchronized PopStubServer start() throws Exception {
        if (server == null) {
            caster = new NtripStubCaster(0, MOUNTPOINT, CASTER_USER, CASTER_PASSWORD);
            server = new PopStubServer(0, "2.0.2", caster);
            // Uploads locations and logs every second, so saved rows reach the server quickly.
            server.serverConfig.put("uploadLocationSecond", 1);
            server.serverConfig.put("uploadLogSecond", 1);
        }
        // Runs on every call, not just the first, so a test that repointed the global policy gets
        // it reset.
        POPClientPolicy.CLIENT_POLICY.serverHost = "localhost";
        POPClientPolicy.CLIENT_POLICY.port = server.getPort();
        return server;
    }
}
