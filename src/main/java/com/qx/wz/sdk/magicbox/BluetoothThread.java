/*
 * Keeps one Bluetooth RFCOMM link to a remote device open and moves data both ways. run connects,
 * reads text lines and passes each one to the line listener and the Bluetooth callbacks, and
 * reconnects after every drop until disconnect sets stopped. The constructor starts three helpers:
 * a transfer thread that drains the RTCM snippet queue into the socket while transfer is enabled,
 * a heartbeat thread that writes a fixed frame after 85 seconds without writes, and a watchdog
 * looper that reports reconnecting when no line arrives for two seconds. The socket, its streams
 * and the connect state are shared under the object's lock, and writes go out only in state 2.
 * State reports go through the callback from setLocationCallback, so it belongs before start.
 */
package com.qx.wz.sdk.magicbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothCallbacks;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.ntrip.NtripSnippet;
import com.qx.wz.util.WzUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Runs as the connection thread itself. The transfer thread, the heartbeat thread and the watchdog
 * looper already exist once the constructor returns, before start is called.
 */
public class BluetoothThread extends Thread {
    private static final String logTag = BluetoothThread.class.getSimpleName();
    /**
     * Service UUID passed to createInsecureRfcommSocketToServiceRecord on every connect attempt.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice remoteDevice;
    /**
     * Set and cleared only under the object's lock. While no socket is open, the two streams below
     * hold the empty placeholders rather than null.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set by disconnect. The worker loops poll it, and checkInterrupted turns it into
     * DisconnectedException to end run.
     */
    private volatile boolean stopped;
    /**
     * Only setTransferEnabled turns this on. setConnectState clears it for every state except 2,
     * so the transfer thread idles after each drop until a caller enables it again.
     */
    private volatile boolean transferEnabled;
    /**
     * A value of 0 keeps the heartbeat thread polling once a second, so heartbeats begin only
     * after the first write.
     */
    private long lastWriteTime;
    private ConnectionListener lineListener;
    private WzOutLocationChangedCallback locationCallback;
    private BluetoothCallbacks btCallbacks;
    /**
     * 重连标记  true:首次连接
     */
    private boolean firstConnect = true;

    /**
     * Used only to format snippet creation times in debug output.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    // 0: 初始, 1: 连接中, 2: 已连接, 4: 连接失败
    private int connectState;
    /**
     * Created once by startTransferThread. disconnect interrupts it and drops the reference.
     */
    private Thread transferThread;
    /**
     * Holds at most 80 snippets. Nothing in this class adds to it; the transfer thread takes
     * snippets in FIFO order.
     */
    BlockingQueue<NtripSnippet> snippetQueue = new ArrayBlockingQueue<NtripSnippet>(80);

    /**
     * When non-null, connectLoop calls wzColseSdk on it after more than five minutes without a
     * successful connect.
     */
    private WzSdkControllerListener controllerListener;

    /**
     * Start of the current disconnected period, where 0 means not set; connectSocket clears it on
     * success.
     */
    private long unconnectStartTime = 0;
    private long currentTime = 0;
    /**
     * Milliseconds since unconnectStartTime. connectLoop compares it against 300000 and resets it
     * to 0 after calling wzColseSdk.
     */
    private long unconnectedTotalTime = 0;

    //Data监听
    private Handler watchdogHandler;
    //Data监听
    private HandlerThread handlerThread;
    //Data监听
    private final int messageWhat = 1;

    //Data监听
    private long lastDataTime;

    /**
     * deviceAddress must be a valid hardware address for getRemoteDevice, and the device needs a
     * default Bluetooth adapter.
     */
    public BluetoothThread(String deviceAddress, BluetoothCallbacks btCallbacks, WzSdkControllerListener listener) {
        this.btCallbacks = btCallbacks;
        // Placeholder streams stay in place until connectSocket installs the socket's own streams.
        inputStream = EmptyInputStream.instance;
        outputStream = EmptyOutputStream.instance;
        connectState = 0;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

        this.controllerListener = listener;

        startTransferThread();

        startHeartBeatThread();

        //Data监听
        handlerThread = new HandlerThread(logTag);
        handlerThread.start();
        // The watchdog compares the current time with lastDataTime, which transferDataLoop
        // refreshes before each readLine. On a gap of two seconds or more it reports reconnecting
        // once and does not reschedule; otherwise it checks again 2 seconds later.
        watchdogHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case messageWhat:
                        try {
                            long nowDataTime = System.currentTimeMillis();
                            // lastDataTime of 0 means the read loop is not running. Example:
                            // refreshed at t=10000 and checked at t=12100 gives 2100 ≥ 2000, so it
                            // reports; checked at t=11500 gives 1500, so it re-arms.
                            if (lastDataTime > 0 && nowDataTime - lastDataTime >= 2000) {
                                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_RECONNECTING);
                                if (null != CloudLogHelper.dataManager) {
                                    CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_RECONNECTING_BY_SYS.getCode() + "", "", 1L);
                                }
                            } else {
                                watchdogHandler.sendEmptyMessageDelayed(messageWhat, 2000);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }

            };
        };


    }

    /**
     * Starts the RTCM sender at most once. Each pass sends one queued snippet while transfer is
     * enabled and otherwise sleeps 2 seconds, until stopped.
     */
    private void startTransferThread() {
        if (transferThread == null) {
            transferThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Ulog.i(logTag, "Rtcm transfer thread start");

                    while (!stopped) {
                        try {
                            if (transferEnabled) {
                                // Blocks on the queue until a snippet arrives. An interrupt from
                                // disconnect is swallowed inside, and the loop condition then sees
                                // stopped.
                                sendQueuedRtcm();
                            } else {
                                Thread.sleep(2000);
                            }
                        } catch (IOException ex) {
                            // 发生异常，BluetoothThread会自动重连
                            ex.printStackTrace();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    Ulog.i(logTag, "Rtcm transfer thread stop");
                }
            }, "RtcmTransferThread");
            transferThread.start();
        }
    }

    /**
     * Heartbeat sender. After the first write it waits until 85 seconds after the last write,
     * writes the frame, and then sleeps a further 85 seconds.
     */
    private void startHeartBeatThread() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Ulog.i(logTag, "Ntrip heart beat thread start");
                // Fixed nine-byte frame, built once before the loop.
                byte[] heartBeat = new byte[9];
                heartBeat[0] = Integer.valueOf("00111110", 2).byteValue();
                heartBeat[1] = Integer.valueOf("11111111", 2).byteValue();
                heartBeat[2] = Integer.valueOf("11111111", 2).byteValue();
                heartBeat[3] = Integer.valueOf("00000100", 2).byteValue();
                heartBeat[4] = Integer.valueOf("00110000", 2).byteValue();
                heartBeat[5] = Integer.valueOf("00110000", 2).byteValue();
                heartBeat[6] = Integer.valueOf("00110000", 2).byteValue();
                heartBeat[7] = Integer.valueOf("00110000", 2).byteValue();
                heartBeat[8] = Integer.valueOf("00000000", 2).byteValue();

                while (!stopped) {
                    if (lastWriteTime == 0) {
                        WzUtils.sleepInMillis(1000);
                    } else {
                        long currTime = System.currentTimeMillis();
                        // Example: a last write at t=0 and now t=60000 gives 60000, not over
                        // 85000, so the remaining 25000 ms go to sleepInMillis; at t=90000 the
                        // heartbeat goes out.
                        if (currTime - lastWriteTime > 85 * 1000) {
                            // 发送心跳，并保存时间
                            try {
                                // write stamps lastWriteTime even when writeBytes dropped the
                                // data because the link was down.
                                write(heartBeat, 0, heartBeat.length);
                                // 发送完心跳，休眠，直到下次心跳
                                Thread.sleep(85 * 1000);

                                PopEventBus.debug(" =====Start HeartBeat=====");
                                // The listener hears about the heartbeat only after the 85-second
                                // sleep, not at the moment it is written.
                                if (lineListener != null) {
                                    lineListener.onData(heartBeat);
                                }
                            } catch (Exception e) {
                                // 忽略心跳异常.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                }
                            }
                        } else {
                            WzUtils.sleepInMillis(lastWriteTime + 85 * 1000 - currTime);
                        }
                    }
                }
                Ulog.i(logTag, "Ntrip heart beat thread stop");
            }
        }, "NtripHeartBeatThread").start();

    }

    /**
     * Synchronized, so state changes never interleave. State 1 reports connecting, state 2 reports
     * connected, and state 4 reports reconnecting; any other value only updates the field. Cloud
     * logs are written only when CloudLogHelper.dataManager is set, and any callback or logging
     * exception is caught so the transfer flag below is still updated.
     */
    private synchronized void setConnectState(int connectState) {
        this.connectState = connectState;
        try {
            if (connectState == 1) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_CONNECTING);
                if (null != CloudLogHelper.dataManager) {
                    CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_CONNECTING_BY_USER.getCode() + "", "", 1L);
                }
            } else if (connectState == 2) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_CONNECTED);
                if (firstConnect) {
                    firstConnect = false;
                    if (null != CloudLogHelper.dataManager) {
                        CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_CONNECTED_BY_USER.getCode() + "", "", 1L);
                    }
                } else {
                    if (null != CloudLogHelper.dataManager) {
                        CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_CONNECTED_BY_SYS.getCode() + "", "", 1L);
                    }
                }
            } else if (connectState == 4) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_RECONNECTING);
                if (null != CloudLogHelper.dataManager) {
                    CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_RECONNECTING_BY_SYS.getCode() + "", "", 1L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every state except 2 turns RTCM forwarding off, so setTransferEnabled(true) is needed
        // again after each reconnect.
        if (connectState != 2) {
            // 关闭。
            transferEnabled = false;
        }
    }

    /**
     * Logs the user disconnect, then under the lock sets stopped and closes the socket so that a
     * blocked readLine throws. It then wakes connectLoop, interrupts the transfer thread, quits
     * the watchdog looper and reports disconnected.
     */
    public void disconnect() {
        try {
            if (null != CloudLogHelper.dataManager) {
                CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_DISCONNECTING_BY_USER.getCode() + "", "", 1L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        synchronized (this) {
            stopped = true;
            BluetoothSocket socket = this.socket;
            if (socket != null) {
                try {
                    // onStop is called only when a socket has been published, and before that
                    // socket is closed.
                    btCallbacks.onStop();
                    socket.close();
                } catch (IOException ex) {
                    Ulog.e(logTag, "close() of connect socket failed", ex);
                }
            }
            // Cuts connectLoop's wait(2000) short so it reaches checkInterrupted at once.
            this.notifyAll();
        }

        if (transferThread != null) {
            transferThread.interrupt();
            transferThread = null;
        }

        //Data监听
        if (null != watchdogHandler) {
            watchdogHandler.removeMessages(messageWhat);
            // Quitting the looper ends handlerThread, so watchdog messages sent after this are not
            // handled.
            watchdogHandler.getLooper().quit();
        }

        if (null != locationCallback) {
            locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_DISCONNECTED);
        }
    }

    /**
     * 写数据
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        // 数据写
        writeBytes(buf, off, len);
        // 保存上次真实的写入
        lastWriteTime = System.currentTimeMillis();
        PopEventBus.debug("Ntrip write stream success." + " count=" + len);
    }

    /**
     * Takes one snippet, blocking until one is available, and writes its buffer slice. A snippet
     * taken while the link is down is dropped inside writeBytes and not requeued, yet
     * lastWriteTime is still stamped. An interrupt returns without writing.
     */
    private void sendQueuedRtcm() throws IOException {

        try {
            NtripSnippet rtcmSnip = snippetQueue.take();
            PopEventBus.debug("Ntrip read from Queue." + " Size=" + snippetQueue.size() + " rtcm time: "
                    + timeFormat.format(new Date(rtcmSnip.getCreateTime())));
            if (rtcmSnip != null) {
                byte[] buffer = rtcmSnip.getBuffer();
                int offset = rtcmSnip.getOffset();
                int count = rtcmSnip.getCount();
                writeBytes(buffer, offset, count);
                // 保存上次真实的写入
                lastWriteTime = System.currentTimeMillis();
                PopEventBus.debug("Ntrip read from Queue and RTCM count=" + rtcmSnip.getCount());
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * 写数据
     *
     * @throws IOException
     */
    public void writeBytes(byte[] buf, int offset, int count) throws IOException {
        // The stream reference is copied under the lock but written outside it, so a slow write
        // never holds up state changes or disconnect. If the socket closes in between, the write
        // throws IOException to the caller.
        OutputStream outputStream;
        synchronized (this) {
            if (connectState != 2) {
                PopEventBus.debug("Bluetooth write() error: not connected.");
                Ulog.e(logTag, " ============== Bluetooth write() error: not connected. ===================");
                return;
            }
            outputStream = this.outputStream;
        }
        outputStream.write(buf, offset, count);
        PopEventBus.debug("Bluetooth write() succeed.");
    }

    /**
     * Turns the stopped flag into the DisconnectedException that run catches to finish.
     */
    private synchronized void checkInterrupted() throws DisconnectedException {
        if (stopped) {
            throw new DisconnectedException();
        }
    }

    /**
     * Opens a fresh socket for each attempt and blocks in connect. On success it publishes the
     * socket and its streams and clears the disconnect timer under the lock. On failure it closes
     * the socket, restores the placeholders and rethrows.
     */
    private void connectSocket() throws IOException {
        // A disabled adapter fails the attempt at once, and connectLoop treats that like any other
        // failed connect.
        if (!bluetoothAdapter.isEnabled()) {
            throw new IOException("Bluetooth disabled");
        }

        BluetoothSocket socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
        try {
            // If not cancelled, blocking socket connect call.
            socket.connect();

            synchronized (this) {
                this.socket = socket;

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // The 5 minute limit in connectLoop counts from the first failed attempt after
                // the link drops.
                unconnectStartTime = 0;
                unconnectedTotalTime = 0;
            }
        } catch (IOException e) {
            synchronized (this) {
                PopEventBus.debug("Bluetooth connect() IOException ", e);
                try {
                    socket.close();
                } catch (IOException ex) {
                    PopEventBus.debug("BluetoothSocket close() IOException ", ex);
                }
                this.socket = null;
                inputStream = EmptyInputStream.instance;
                outputStream = EmptyOutputStream.instance;
            }
            throw e;
        }
        PopEventBus.debug("Bluetooth connect() succeed");
    }

    /**
     * Retries connectSocket every 2 seconds until it succeeds or stopped is set. Each failure sets
     * state 4 and, when a controller listener exists, measures time since the first failure.
     * Example: a first failure at t=1000000 and a later one at t=1300500 give 300500 > 300000, so
     * wzColseSdk is called and the total goes back to 0.
     */
    private void connectLoop() throws DisconnectedException {

        while (true) {
            try {
                connectSocket();
                break;
            } catch (IOException ex) {

                synchronized (this) {
                    if (null != controllerListener) {
                        if (unconnectStartTime == 0) {
                            unconnectStartTime = System.currentTimeMillis();
                        }

                        currentTime = System.currentTimeMillis();
                        // The total keeps its previous value when the clock has not moved past the
                        // start time.
                        if (currentTime > unconnectStartTime) {
                            unconnectedTotalTime = currentTime - unconnectStartTime;
                        }

                        // 连续 5 分钟未连上 关闭SDK
                        if (unconnectedTotalTime > 300000L) {
                            PopEventBus.debug("BluetoothThread " + " Auto Closed " + ", Unconnected " + "totalTime = "
                                    + unconnectedTotalTime);
                            unconnectedTotalTime = 0;
                            // 关闭
                            controllerListener.wzColseSdk();
                        }
                    }

                    // Checked before waiting, so a stop that has already happened ends the loop
                    // without another 2-second pause.
                    checkInterrupted();
                    try {
                        setConnectState(4);
                        // wait releases the lock, which lets disconnect take it and call
                        // notifyAll.
                        wait(2000);
                    } catch (InterruptedException ex1) {
                        // An interrupt escapes only when stopped is set; otherwise the loop tries
                        // again.
                        checkInterrupted();
                    }
                }
            }
        }
    }

    /**
     * Reads lines in the platform default charset until end of stream or an exception. An
     * exception closes the socket and restores the placeholder streams. Only a pending stop
     * escapes as DisconnectedException; otherwise the method returns and run reconnects.
     */
    @SuppressWarnings("InfiniteLoopStatement")
    private void transferDataLoop() throws DisconnectedException {

        String line = null;
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            PopEventBus.debug("Bluetooth transferDataLoop() before readLine loop.");
            while (true) {
                //Data监听
                if (lastDataTime <= 0) {
                    lastDataTime = System.currentTimeMillis();
                    watchdogHandler.sendEmptyMessageDelayed(messageWhat, 2000);
                } else {
                    lastDataTime = System.currentTimeMillis();
                }
                // Blocks until a full line arrives. It returns null at end of stream, which closes
                // the socket and leaves the loop normally.
                line = reader.readLine();
                if (line == null) {
                    socket.close();
                    break;
                }

                PopEventBus.debug(line);

                if (lineListener != null) {
                    lineListener.onLine(line);
                }

                btCallbacks.onReceiveLine(line);

                // A stop is noticed between lines. A stop that happens while readLine is blocked
                // arrives as the exception raised by disconnect closing the socket.
                checkInterrupted();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            PopEventBus.debug("Bluetooth transferDataLoop() get exception.", ex);
            synchronized (this) {

                try {
                    socket.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }

                inputStream = EmptyInputStream.instance;
                outputStream = EmptyOutputStream.instance;
                // Rethrows only when stopped, so a dropped link returns normally and run
                // reconnects.
                checkInterrupted();
            }
        } finally {
            //Data监听
            if (null != watchdogHandler) {
                // Resetting to 0 and clearing pending checks lets the next transferDataLoop arm
                // the watchdog from scratch.
                lastDataTime = 0;
                watchdogHandler.removeMessages(messageWhat);
            }
        }
    }

    /**
     * State 1 is entered once. Each cycle then connects, enters state 2 with onConnected, reads
     * until the link drops, and calls onDisconnected and enters state 4. A DisconnectedException
     * from any stage reports disconnected and ends the thread.
     */
    @Override
    public void run() {
        Ulog.i(logTag, "Bluetooth thread start!");
        this.setName("BluetoothToLocalSocket-BT");
        try {
            setConnectState(1);
            while (true) {
                connectLoop();
                setConnectState(2);
                btCallbacks.onConnected();
                transferDataLoop();
                btCallbacks.onDisconnected();
                setConnectState(4);
            }
        } catch (DisconnectedException ex) {
            try {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_BLUETOOTH_DISCONNECTED);
                if (null != CloudLogHelper.dataManager) {
                    CloudLogHelper.dataManager.saveCloudLog(CloudLogCode.BLUE_TOOTH_DISCONNECTED_BY_USER.getCode() + "", "", 1L);
                }

            } catch (Exception ex2) {
                ex2.printStackTrace();
            }

            Ulog.i(logTag, "BluetoothThread stopped!");
        }
    }

    /**
     * Signals a stop request. Only checkInterrupted throws it, and run catches it, so it never
     * leaves this class.
     */
    private class DisconnectedException extends Exception {
    }

    public boolean isTransferEnabled() {
        return transferEnabled;
    }

    /**
     * Enabling takes effect on the transfer thread's next pass, which can be up to 2 seconds later
     * while it sleeps.
     */
    public void setTransferEnabled(boolean transferEnabled) {
        this.transferEnabled = transferEnabled;
    }

    /**
     * Reports made before this is set are lost, so it belongs before start.
     */
    public void setLocationCallback(WzOutLocationChangedCallback callback) {
        this.locationCallback = callback;
    }

    /**
     * Always at end of file, standing in for socket input while disconnected. A reader over it
     * gets null from readLine at once.
     */
    public static class EmptyInputStream extends InputStream {

        private EmptyInputStream() {
        }

        public static final EmptyInputStream instance = new EmptyInputStream();

        @Override
        public int read() throws IOException {
            return -1;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return -1;
        }
    }

    /**
     * Discards every byte, standing in for socket output while disconnected.
     */
    public static class EmptyOutputStream extends OutputStream {
        private EmptyOutputStream() {
        }

        public static final EmptyOutputStream instance = new EmptyOutputStream();

        @Override
        public void write(int oneByte) throws IOException {
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
        }
    }

    /**
     * Receives each line read from the device and each heartbeat frame; null turns this off.
     */
    public void setLineListener(ConnectionListener lineListener) {
        this.lineListener = lineListener;
    }

}
