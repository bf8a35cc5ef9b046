package com.cyrenex.android.location.impl.outloc.bt;

import android.bluetooth.BluetoothAdapter;

import com.cyrenex.android.common.beans.WzOutLocation;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.qx.wz.sdk.magicbox.WzMagicBoxCode;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import support.ShadowReceiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both receiver threads (this package's, used by RTK, and magicbox's, used by ChipDiff): they
 * connect again after a failed connect or a lost link, and stop for good when told to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiver.class)
public class BluetoothThreadTest implements BluetoothCallbacks, WzOutLocationChangedCallback {

    /**
     * Filled from the threads and the event bus, and drained only by await. The strings are
     * callback names, received lines, "event N" or "status N".
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        ShadowReceiver.pair();
        // Registers for the bus's MessageEvent posts. tearDown unregisters it so later tests do
        // not feed this queue.
        PopEventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        PopEventBus.getDefault().unregister(this);
    }

    @Test
    public void rtkThreadReconnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothThread thread = new BluetoothThread(ShadowReceiver.ADDRESS, this, null);
        thread.start();
        // With Bluetooth off, the failed connect must be reported before Bluetooth is turned back
        // on.
        await("event " + EventTypeConstants.TYPE_BLUETOOTH_RECONNECTING_BY_SYS);
        reconnects(thread);
        thread.cancel();
        thread.interrupt();
    }

    @Test
    public void magicBoxThreadReconnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        com.qx.wz.sdk.magicbox.BluetoothThread thread = magicBoxThread();
        await("status " + WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_RECONNECTING);
        reconnects(thread);
        thread.disconnect();
        thread.interrupt();
    }

    @Test
    public void rtkThreadCancelStopsIt() throws Exception {
        BluetoothThread thread = new BluetoothThread(ShadowReceiver.ADDRESS, this, null);
        thread.start();
        await("connected");
        thread.cancel();
        stops(thread, "event " + EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTED_BY_USER);
    }

    @Test
    public void magicBoxThreadDisconnectStopsIt() throws Exception {
        com.qx.wz.sdk.magicbox.BluetoothThread thread = magicBoxThread();
        await("connected");
        thread.disconnect();
        stops(thread, "status " + WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_DISCONNECTED);
    }

    private com.qx.wz.sdk.magicbox.BluetoothThread magicBoxThread() {
        com.qx.wz.sdk.magicbox.BluetoothThread thread = new com.qx.wz.sdk.magicbox.BluetoothThread(ShadowReceiver.ADDRESS, this, null);
        // The magicbox thread reports status through the location callback, which onStatusChanged
        // turns into "status N".
        thread.setLocationCallback(this);
        thread.start();
        return thread;
    }

    /**
     * Bluetooth comes on after a failed connect; later the receiver's stream ends, then a read
     * fails (as a lost link's does): each time it connects again.
     */
    private void reconnects(Thread thread) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        await("connected");
        ShadowReceiver.send("first");
        await("first");
        // Closing the feeder ends the socket's input stream.
        feeder().close();
        await("disconnected");
        await("connected");
        ShadowReceiver.send("second");
        await("second");
        // An interrupt here makes the pending read fail, which is the second way of losing the
        // link.
        thread.interrupt();
        await("disconnected");
        await("connected");
    }

    /** After the stop, the pending read fails (as closing a real socket makes it): the thread ends without reconnecting. */
    private void stops(Thread thread, String stopReport) throws Exception {
        // Events already matched by earlier awaits are gone from the queue. The checks below
        // therefore see only what came after the stop: the stop report must be there, and no new
        // connection.
        await("stop");
        thread.interrupt();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertTrue(events + "", events.contains(stopReport));
        assertFalse(events + "", events.contains("connected"));
    }

    private static OutputStream feeder() {
        return ((ShadowBluetoothSocket) Shadow.extract(ShadowReceiver.socket)).getInputStreamFeeder();
    }

    /** Waits for that event, passing over others. */
    private void await(String expected) throws InterruptedException {
        String event;
        // Each poll waits up to 10 s for one event. An unmatched event is dropped for good, so
        // tests must await events in the order they happen.
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && !event.equals(expected));
        // A null poll means 10 s passed with no event, so the expected one never came.
        assertTrue("no " + expected, event != null);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Only message types 300 to 305 are queued, which keeps other bus traffic out of the
        // awaits.
        if (event.getType() >= 300 && event.getType() <= 305) {
            events.add("event " + event.getType());
        }
    }

    @Override
    public void onConnected() {
        events.add("connected");
    }

    @Override
    public void onStop() {
        events.add("stop");
    }

    @Override
    public void onDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void onReceiveLine(String line) {
        events.add(line);
    }

    @Override
    public void onStatusChanged(int status) {
        events.add("status " + status);
    }

    @Override
    public void onLocationChanged(WzOutLocation location) {
    }
}
