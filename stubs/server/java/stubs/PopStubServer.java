/*
 * Stand-in for the vendor's POP cloud API, for tests and the README example on this machine. It is not
 * the vendor's server: it speaks the same request format (POST /rest/{Interface}.{method}/{appKey}/{deviceId},
 * a gzip'd form of the Java parameter names, JSON answers) and does the work itself. Users, tracks and
 * devices get ids and are kept; uploads are stored, counted and printed. NTRIP accounts are the paid
 * service: acquireAccount and createUser answer 21104 (no available account) unless a test's own
 * in-process call to grantAccount() has made one available.
 *
 * Run: see README (main starts this server and the NtripStubCaster).
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class PopStubServer {

    public static final int NO_AVAILABLE_ACCOUNT = 21104;
    public static final int DEVICE_NOT_FOUND = -101;

    private final HttpServer http;
    private final NtripStubCaster caster;
    private final String serverVersion;
    /** The server config handed to every SDK; a test may change it in-process. */
    public final JSONObject serverConfig = new JSONObject(true);

    private final AtomicLong ids = new AtomicLong(1000);
    private final Deque<JSONObject> availableAccounts = new ArrayDeque<>();
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> stored = new ConcurrentHashMap<>();

    public PopStubServer(int port, String serverVersion, NtripStubCaster caster) throws IOException {
        this.serverVersion = serverVersion;
        this.caster = caster;
        serverConfig.put("needUploadLocation", true);
        serverConfig.put("quickUploadLocationSecond", 10);
        serverConfig.put("slowUploadLocationSecond", 30);
        serverConfig.put("uploadLocationSecond", Integer.getInteger("pop.uploadSecond", 60));
        serverConfig.put("needUploadLog", true);
        serverConfig.put("uploadLogSecond", Integer.getInteger("pop.uploadSecond", 60));
        serverConfig.put("uploadLogLevel", "DEBUG");
        serverConfig.put("quickUploadMinDistance", 50);
        serverConfig.put("slowUploadMinDistance", 100);
        serverConfig.put("sendGGASendTime", 5);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/rest/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pop-stub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes one NTRIP account available to the next device that asks; only tests call this. */
    public synchronized JSONObject grantAccount() {
        JSONObject account = new JSONObject(true);
        account.put("id", ids.incrementAndGet());
        account.put("name", "user" + account.getLongValue("id"));
        account.put("password", UUID.randomUUID().toString().substring(0, 8));
        account.put("expireTime", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        account.put("toExpire", false);
        availableAccounts.add(account);
        if (caster != null) {
            caster.grant(account.getString("name"), account.getString("password"));
        }
        return account;
    }

    /** What was stored under that kind: tracks, waypoints, cloudLogs, networkFlows, appLogs. */
    public List<Object> stored(String kind) {
        List<Object> list = stored.get(kind);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    private void store(String kind, Object item) {
        stored.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(item);
    }

    private void storeAll(String kind, String json) {
        List<Object> items = json == null ? Collections.emptyList() : JSON.parseArray(json);
        for (Object item : items) {
            store(kind, item);
        }
        System.out.println("[pop] " + kind + " +" + items.size() + " = " + stored(kind).size());
    }

    private synchronized JSONObject accountFor(String deviceId) {
        JSONObject account = accounts.get(deviceId);
        if (account == null && !availableAccounts.isEmpty()) {
            account = availableAccounts.poll();
            accounts.put(deviceId, account);
        }
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String api = path.length > 2 ? path[2] : "";
        String appKey = path.length > 3 ? path[3] : "";
        Map<String, String> form = parseForm(exchange);
        System.out.println("[pop] " + api + " appKey=" + appKey);
        JSONObject answer = answer(api, appKey, form);
        byte[] body = (answer == null ? "{\"error_code\":404,\"error_message\":\"no such api: " + api + "\"}"
                : answer.toJSONString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String api, String appKey, Map<String, String> form) {
        switch (api) {
            case "SdkService.acquireAccount": {
                JSONObject account = accountFor(form.get("deviceId"));
                return account == null ? result(NO_AVAILABLE_ACCOUNT, "no available account", null) : ok(account);
            }
            case "SDKService.createUser": {
                JSONObject account = accountFor(form.get("btAddr"));
                if (account == null) {
                    return result(NO_AVAILABLE_ACCOUNT, "no available account", null);
                }
                JSONObject user = users.computeIfAbsent(form.get("btAddr"), k -> {
                    JSONObject u = new JSONObject(true);
                    u.put("id", account.getLongValue("id"));
                    u.put("userName", account.getString("name"));
                    u.put("password", account.getString("password"));
                    return u;
                });
                return ok(user);
            }
            case "SDKService.checkVersion": {
                JSONObject version = new JSONObject(true);
                version.put("upgradeRequired", compareVersions(form.get("sdkVersion"), serverVersion) < 0);
                version.put("serverVersion", serverVersion);
                version.put("serverConfig", serverConfig);
                return result(0, "success", null).fluentPutAll(version);
            }
            case "SdkService.getServerConfig":
                return ok(serverConfig.toJSONString());
            case "SDKService.createTrack": {
                JSONObject track = JSON.parseObject(form.get("track"));
                track.put("trackId", ids.incrementAndGet());
                track.put("ntripUserId", Long.parseLong(form.get("ntripUserId")));
                store("tracks", track);
                System.out.println("[pop] track " + track.get("trackId"));
                return ok(track);
            }
            case "ShadowService.uploadTrack":
                store("tracks", JSON.parseObject(form.get("track")));
                return ok(null);
            case "SDKService.addWaypoints":
                storeAll("waypoints", form.get("waypoints"));
                return ok(null);
            case "ShadowService.uploadWaypoints":
                storeAll("waypoints", form.get("waypoints"));
                return ok(null);
            case "SDKService.addCloudLog":
            case "ShadowService.uploadCloudLogs":
                storeAll("cloudLogs", form.get("cloudLogs"));
                return ok(null);
            case "SDKService.addNetworkFlow":
            case "ShadowService.uploadNetworkFlows":
                storeAll("networkFlows", form.get("networkFlows"));
                return ok(null);
            case "AppService.addAppLogInfo":
                store("appLogs", JSON.parseObject(form.get("sdkLogInfo")));
                System.out.println("[pop] appLogs = " + stored("appLogs").size());
                return ok(null);
            case "SDKLocationService.queryDevice": {
                JSONObject device = devices.get(String.valueOf(form.get("clientDeviceId")));
                return device == null ? result(DEVICE_NOT_FOUND, "device not found", null) : ok(device);
            }
            case "SDKLocationService.registerDevice": {
                JSONObject device = JSON.parseObject(form.get("device"));
                device.put("id", ids.incrementAndGet());
                device.put("createTime", System.currentTimeMillis());
                devices.put(String.valueOf(device.getString("clientDeviceId")), device);
                System.out.println("[pop] device " + device.get("id") + " " + device.get("clientDeviceId"));
                return ok(device);
            }
            default:
                return null;
        }
    }

    private static JSONObject ok(Object data) {
        return result(0, "success", data);
    }

    private static JSONObject result(int code, String message, Object data) {
        JSONObject result = new JSONObject(true);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /** Negative when a is older than b; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = part(x, i) - part(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            in.transferTo(raw);
            in = raw.size() == 0 ? InputStream.nullInputStream()
                    : new GZIPInputStream(new java.io.ByteArrayInputStream(raw.toByteArray()));
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * Starts the API stand-in and the caster. Settings (system properties): pop.port (8080),
     * pop.version (2.0.2), pop.uploadSecond (60), ntrip.port (2101), ntrip.mountpoint (RTCM32),
     * ntrip.user and ntrip.password (a third-party caster account; none by default).
     */
    public static void main(String[] args) throws Exception {
        NtripStubCaster caster = new NtripStubCaster(Integer.getInteger("ntrip.port", 2101),
                System.getProperty("ntrip.mountpoint", "RTCM32"), System.getProperty("ntrip.user"),
                System.getProperty("ntrip.password"));
        PopStubServer server = new PopStubServer(Integer.getInteger("pop.port", 8080),
                System.getProperty("pop.version", "2.0.2"), caster);
        System.out.println("[pop] API stand-in on 127.0.0.1:" + server.getPort()
                + ", NTRIP caster stand-in on 127.0.0.1:" + caster.getPort());
        Thread.currentThread().join();
    }
}
