/*
 * Replaces BluetoothDevice's insecure RFCOMM socket creation for tests: unlike Android, which
 * opens a socket for the given service UUID, it ignores the UUID and returns a new Robolectric
 * socket, kept in the static socket field that send and received use.
 */
package support;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth receiver for tests: each socket the code opens to a device is a Robolectric socket
 * whose input the test feeds with lines and whose output the test reads.
 */
@Implements(BluetoothDevice.class)
public class ShadowReceiver extends ShadowBluetoothDevice {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public static volatile BluetoothSocket socket;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        return socket;
    }

    /** Turns Bluetooth on and pairs the receiver. */
    public static synchronized void pair() {
        socket = null;
        received = 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
    }

    /** Waits for the code to open a socket, then sends it those lines. */
    public static void send(String... lines) throws Exception {
        for (int i = 0; i < 100 && socket == null; i++) {
            Thread.sleep(50);
        }
        OutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        for (String line : lines) {
            feeder.write((line + "\r\n").getBytes());
        }
        feeder.flush();
    }

    private static long received;

    /** Bytes the code has written to the receiver's sockets so far (read off, so the pipe never fills). */
    public static synchronized long received() throws IOException {
        if (socket != null) {
            InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
            received += sink.skip(sink.available());
        }
        return received;
    }
}
