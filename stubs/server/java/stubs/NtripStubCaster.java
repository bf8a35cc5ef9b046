/*
 * Stand-in for an NTRIP caster (NTRIP 1.0), for tests and the README example on this machine.
 * It is not the vendor's caster: it checks Basic auth against the caster account it was started with
 * (a third-party account the user owns) or against accounts granted in-process by a test, answers an
 * unknown mountpoint with its source table, and streams one RTCM3 message 1005 a second (reference
 * station at the last GGA position the client sent) to each accepted client.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NtripStubCaster implements Runnable {

    private final ServerSocket serverSocket;
    private final String mountpoint;
    /** user name to password: the caster account it was started with and the granted ones. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** RTCM bytes sent to all clients. */
    public final AtomicLong rtcmBytesSent = new AtomicLong();
    /** GGA sentences received from all clients. */
    public final AtomicLong ggaReceived = new AtomicLong();

    public NtripStubCaster(int port, String mountpoint, String user, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.mountpoint = mountpoint;
        if (user != null && !user.isEmpty()) {
            accounts.put(user, password);
        }
        Thread thread = new Thread(this, "ntrip-caster");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Lets the account log in; called by the API stand-in when a test grants an NTRIP account. */
    public void grant(String user, String password) {
        accounts.put(user, password);
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread client = new Thread(() -> serve(socket), "ntrip-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            String auth = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.regionMatches(true, 0, "Authorization: Basic ", 0, 21)) {
                    auth = line.substring(21).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET")) {
                return;
            }
            if (!parts[1].equals("/" + mountpoint)) {
                // The table always lists only this one mountpoint, whatever was asked for, while a
                // real caster lists every stream it carries.
                String table = "STR;" + mountpoint + ";" + mountpoint + ";RTCM 3.2;1005(1);2;GPS;SNIP;CHN;0;0;1;1;stub;none;B;N;0;\r\n";
                out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                        + (table.length() + 16) + "\r\n\r\n" + table + "ENDSOURCETABLE\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            if (!authorized(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final double[] position = new double[3];
            final boolean[] hasPosition = new boolean[1];
            Thread reader = new Thread(() -> {
                try {
                    for (String line = readLine(in); line != null; line = readLine(in)) {
                        double[] p = parseGga(line);
                        if (p != null) {
                            ggaReceived.incrementAndGet();
                            synchronized (position) {
                                System.arraycopy(p, 0, position, 0, 3);
                                hasPosition[0] = true;
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }, "ntrip-gga");
            reader.setDaemon(true);
            reader.start();
            while (!s.isClosed() && reader.isAlive()) {
                Thread.sleep(1000);
                byte[] frame;
                synchronized (position) {
                    // Unlike a real caster, which relays data from its reference stations, this
                    // one sends nothing until the client has sent a GGA with a fix. It then builds
                    // each frame from that position.
                    if (!hasPosition[0]) {
                        continue;
                    }
                    frame = rtcm1005(position[0], position[1], position[2]);
                }
                out.write(frame);
                out.flush();
                rtcmBytesSent.addAndGet(frame.length);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private boolean authorized(String auth) {
        if (auth == null) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getMimeDecoder().decode(auth), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String password = accounts.get(decoded.substring(0, colon));
        return password != null && password.equals(decoded.substring(colon + 1));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString("US-ASCII");
    }

    /** latitude, longitude (degrees) and altitude (m) of a GGA sentence with a fix, else null. */
    static double[] parseGga(String line) {
        String[] f = line.split("[,*]");
        if (f.length < 10 || !f[0].endsWith("GGA") || f[2].isEmpty() || f[4].isEmpty()) {
            return null;
        }
        try {
            double lat = Integer.parseInt(f[2].substring(0, 2)) + Double.parseDouble(f[2].substring(2)) / 60;
            double lon = Integer.parseInt(f[4].substring(0, 3)) + Double.parseDouble(f[4].substring(3)) / 60;
            double alt = f[9].isEmpty() ? 0 : Double.parseDouble(f[9]);
            return new double[]{"S".equals(f[3]) ? -lat : lat, "W".equals(f[5]) ? -lon : lon, alt};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An RTCM3 frame holding message 1005 for a reference station at that WGS84 position. */
    static byte[] rtcm1005(double latDeg, double lonDeg, double alt) {
        double a = 6378137.0, e2 = 6.69437999014e-3;
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        long x = Math.round((n + alt) * Math.cos(lat) * Math.cos(lon) * 10000);
        long y = Math.round((n + alt) * Math.cos(lat) * Math.sin(lon) * 10000);
        long z = Math.round((n * (1 - e2) + alt) * Math.sin(lat) * 10000);
        Bits bits = new Bits(19);
        // Every frame carries station ID 1 with only the GPS flag set, and only the coordinates
        // change between frames.
        bits.put(1005, 12).put(1, 12).put(0, 6).put(1, 1).put(0, 1).put(0, 1).put(0, 1)
                .put(x, 38).put(0, 1).put(0, 1).put(y, 38).put(0, 2).put(z, 38);
        byte[] frame = new byte[3 + 19 + 3];
        frame[0] = (byte) 0xD3;
        frame[1] = 0;
        frame[2] = 19;
        System.arraycopy(bits.bytes, 0, frame, 3, 19);
        int crc = crc24q(frame, 22);
        frame[22] = (byte) (crc >> 16);
        frame[23] = (byte) (crc >> 8);
        frame[24] = (byte) crc;
        return frame;
    }

    static int crc24q(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xFFFFFF;
    }

    private static class Bits {
        final byte[] bytes;
        int pos;

        Bits(int size) {
            bytes = new byte[size];
        }

        Bits put(long value, int width) {
            for (int i = width - 1; i >= 0; i--, pos++) {
                if (((value >> i) & 1) != 0) {
                    bytes[pos / 8] |= (byte) (0x80 >> (pos % 8));
                }
            }
            return this;
        }
    }
}
