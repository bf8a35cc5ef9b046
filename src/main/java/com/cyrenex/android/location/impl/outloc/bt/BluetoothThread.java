/*
 * Keeps a serial Bluetooth link to a remote device open and reconnects it whenever it fails, until
 * cancel() is called. run() cycles connect, read and reconnect: connectLoop() retries with a wait
 * between attempts, transferDataLoop() passes each text line to the callbacks, and a watchdog on a
 * handler thread posts a disconnect event when a read stalls. Helper threads share the socket
 * streams, mState and mCanceled with run(). One thread forwards queued RTCM snippets once
 * mIsNavReceived is set, and another writes a fixed heartbeat frame after a long gap in RTCM
 * writes. Writes go through writeBinary(), which drops data unless the state is connected.
 */
package com.cyrenex.android.location.impl.outloc.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.LogCodeEnum;
import com.cyrenex.android.location.impl.WzLogStreamUtils;
import com.qx.wz.sdk.rtcm.RtcmSnippet;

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

public class BluetoothThread extends Thread {

    private static final String TAG = BluetoothThread.class.getSimpleName();

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own copy. The pattern gives a
     * four-digit year, month and day, a dash, then 24-hour hours, minutes and seconds.
     */
    private static ThreadLocal<SimpleDateFormat> sSimpleDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd-HHmmss");
        }
    };

    /**
     * Connection states kept in mState. Only STATE_CONNECTED lets writeBinary() and sendCommand()
     * reach the socket.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_WAITING = 3;
    public static final int STATE_RECONNECTING = 4;

    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // spp

    private boolean mFirstConnected = true;//判断是否第一次连接
    /**
     * Time connectLoop() waits between failed attempts. cancel()'s notifyAll can end the wait
     * early.
     */
    private static final int RECONNECT_TIMEOUT_MS = 2000;

    private final BluetoothAdapter mBtAdapter;
    private final BluetoothDevice mBtDevice;

    private BluetoothCallbacks mCallbacks;
    private BluetoothSocket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private WzSdkControllerListener mWzSdkControllerListener;

    private int mState;
    /**
     * Read without a lock by the RTCM and heartbeat threads, so it is volatile. Once set it is
     * never cleared, and every loop in the class ends.
     */
    private volatile boolean mCanceled;

    private boolean mDisableTerminalRead;           // 是否屏蔽蓝牙数据读取
    private boolean mDisableTerminalReadDone;       // 屏蔽读取是否已生效
    private boolean mDebugBluetoothRw;              // 调试蓝牙读写
    private boolean mRtcmWriteDisabled;             // 屏蔽RTCM写

    /**
     * Zero means no RTCM write has happened yet. The heartbeat thread idles until the first write
     * sets it.
     */
    private long mLastRtcmWriteTime;                // 上次RTCM数写入时间
    /**
     * 85000 ms: the gap without an RTCM write after which the heartbeat frame is sent. The
     * heartbeat thread also sleeps this long after each heartbeat.
     */
    private static final long RTCM_WRITE_TIMEOUT_MS = 85000;
    private static final long RTCM_THREAD_SLEEP_MS = 2000;

    /**
     * Gates the RTCM transfer thread. setState() clears it for every state except connected, so
     * forwarding pauses until a caller sets it again.
     */
    private boolean mIsNavReceived;                 // 是否收到了 nav 消息

    /**
     * Holds at most 80 snippets. asyncWriteRtcm() empties it on overflow instead of blocking the
     * producer.
     */
    BlockingQueue<RtcmSnippet>  mRtcmSnippetBlockingDeque = new ArrayBlockingQueue<RtcmSnippet>(80);

    private Thread mRtcmTransferThread;

    public boolean getIsNavReceived() {
        return mIsNavReceived;
    }

    public void setIsNavReceived(boolean navReceived) {
        mIsNavReceived = navReceived;
    }

    public void setDebugBluetoothRw(boolean debug) {
        mDebugBluetoothRw = debug;
    }
    /**
     * 5 × 60 × 1000 = 300000 ms of failed reconnects, measured from the first failure, after which
     * connectLoop() calls wzColseSdk().
     */
    private static final long unConnectTime = 60 * 1000 * 5;
    /**
     * Time of the first failure in the current failed span. Zero means no span is open, and
     * connect() sets it back to zero on success.
     */
    private long mConnectTime = 0;
    private long mExceptionTime = 0;
    private long mTotalUnConnectTime = 0;

    /**
     * Resolves the device from the given address, then starts the RTCM, heartbeat and watchdog
     * threads at once, before run() is started. Until connect() succeeds, the dummy streams make
     * reads hit end of stream and make writes vanish, so the getters never return null.
     */
    public BluetoothThread(String bluetoothAddress, BluetoothCallbacks callbacks, WzSdkControllerListener listener) {
        mCallbacks = callbacks;
        mInputStream = DummyInputStream.instance;
        mOutputStream = DummyOutputStream.instance;
        mState = STATE_IDLE;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mBtDevice = mBtAdapter.getRemoteDevice(bluetoothAddress);
        mWzSdkControllerListener = listener;

        startRtcmTransferThread();
        startNtripHeartBeatThread();
        startHandlerThread();

    }

    private HandlerThread handlerThread;
    private Handler mHandler;
    private final int MSG_BTCONNECTSTATUS = 1;//蓝牙连接情况
    /**
     * Runs a watchdog on its own looper. transferDataLoop() posts the first check, and each check
     * either reports a stall or schedules itself again 2000 ms later.
     */
    private void startHandlerThread(){
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case MSG_BTCONNECTSTATUS:
                        long currentTime = System.currentTimeMillis();
                        // Example: readLineTime is set at 1000 before a readLine that blocks. At
                        // 3000 the check sees 3000 − 1000 = 2000 ≥ 2000 and posts the disconnect
                        // event without rescheduling. A readLineTime of zero means the watchdog is
                        // stopped.
                        if (readLineTime > 0 && currentTime - readLineTime >= 2000L) {
                            //判定成断开连接
                            sendDisconnectedByUserMessage(LogCodeEnum.BLUETOOTH_DISCONNECTED_BY_USER, EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTED_BY_USER);
                        } else{
                            mHandler.sendEmptyMessageDelayed(MSG_BTCONNECTSTATUS, 2000L);//2秒
                        }
                        break;
                    default:
                        break;
                }

            }
        };

    }

    /**
     * 启动透传 rtcm 的线程
     */
    private void startRtcmTransferThread() {
        // Guards against a second start. cancel() sets the field back to null after interrupting
        // the thread.
        if (mRtcmTransferThread == null) {
            mRtcmTransferThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Ulog.i(TAG, "Rtcm transfer thread start");
                    // cancel() interrupts this thread, so a take() or sleep() ends with
                    // InterruptedException. That exception is swallowed and the loop then sees
                    // mCanceled and stops.
                    while (mCanceled == false) {
                        try {
                            // Without a nav message it polls every 2000 ms. With one, it blocks in
                            // take() until a snippet arrives.
                            if (mIsNavReceived) {
                                asyncReadRtcm();//异步
                            }else{
                                Thread.sleep(RTCM_THREAD_SLEEP_MS);//适当休眠，防止重复循环唤醒
                            }
                        } catch (IOException | InterruptedException e) {
                        }
                    }

                    Ulog.i(TAG, "Rtcm transfer thread stop");
                }
            }, "RtcmTransferThread");

            mRtcmTransferThread.start();
        }
    }

    /**
     * Keeps the link from going quiet: when no RTCM write has happened for RTCM_WRITE_TIMEOUT_MS,
     * it writes a fixed frame and logs the event. cancel() does not interrupt this thread, so it
     * may take up to a full sleep to notice mCanceled.
     */
    private void startNtripHeartBeatThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ulog.i(TAG, "Ntrip heart beat thread start");
                // May be null, and every write to it is skipped then.
                OutputStream os = WzLogStreamUtils.createNtripHeartBeatLogStream();
                // The nine fixed bytes of the heartbeat frame, built once and rewritten unchanged
                // each time.
                byte[] rtcm = new byte[9];
                rtcm[0] = Integer.valueOf("00111110", 2).byteValue();
                rtcm[1] = Integer.valueOf("11111111", 2).byteValue();
                rtcm[2] = Integer.valueOf("11111111", 2).byteValue();
                rtcm[3] = Integer.valueOf("00000100", 2).byteValue();
                rtcm[4] = Integer.valueOf("00110000", 2).byteValue();
                rtcm[5] = Integer.valueOf("00110000", 2).byteValue();
                rtcm[6] = Integer.valueOf("00110000", 2).byteValue();
                rtcm[7] = Integer.valueOf("00110000", 2).byteValue();
                rtcm[8] = Integer.valueOf("00000000", 2).byteValue();

                while (mCanceled == false) {
                    if (mLastRtcmWriteTime == 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    long currentTime = System.currentTimeMillis();
                    // Example: last write at 10000 and now 50000. The gap is 40000, not over
                    // 85000, so the else branch sleeps 10000 + 85000 − 50000 = 45000 ms and then
                    // checks again.
                    if (currentTime - mLastRtcmWriteTime > RTCM_WRITE_TIMEOUT_MS) {
                        try {
                            // writeRtcm() refreshes mLastRtcmWriteTime, so the heartbeat itself
                            // restarts the 85000 ms gap. If RTCM writes are disabled, it returns
                            // without a write and without a refresh.
                            writeRtcm(rtcm, 0, rtcm.length);
                            Thread.sleep(RTCM_WRITE_TIMEOUT_MS);
                            PopEventBus.debug(" =====Start HeartBeat=====");
                            if (os != null) {
                                String heartLog = "=====Start HeartBeat===== " + sSimpleDateFormat.get().format(new Date()) + '\n';
                                os.write(heartLog.getBytes());
                            }
                            continue;
                        } catch (Exception e) {
                        }
                        // Reached only when the write or the log write throws. The frame is then
                        // retried after 1000 ms instead of waiting a full timeout.
                        try {
                            Thread.sleep(1000);//隔1秒
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            // Sleeps exactly until the timeout would expire, based on the last
                            // write time read in this pass.
                            Thread.sleep(mLastRtcmWriteTime + RTCM_WRITE_TIMEOUT_MS - currentTime);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }

                Ulog.i(TAG, "Ntrip heart beat thread stop");
            }
        }, "NtripHeartBeatThread").start();
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void setDisableTerminalRead(boolean disable) {
        mDisableTerminalRead = disable;
        mDisableTerminalReadDone = false;
    }

    public void setDisableRtcmWrite(boolean disable) {
        mRtcmWriteDisabled = disable;
    }

    /**
     * Synchronized so that the state change and the event posted for it stay together relative to
     * the writers, which check mState under the same lock.
     */
    private synchronized void setState(int state) {
        mState = state;

        MessageEvent msg = null;
        if (state == STATE_CONNECTING) {
            // BluetoothThread: 正在连接...
            msg = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_CONNECTING_BY_USER);
        } else if (state == STATE_CONNECTED) {
            // Only the first connection is reported as user-initiated; every later one is reported
            // as a system reconnect.
            if(mFirstConnected){
                mFirstConnected = false;
                // BluetoothThread: 已连接到...
                msg = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_USER);
            }else{
                // BluetoothThread: 已重连接到...
                msg = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_CONNECTED_BY_SYS);
            }
        } else if (state == STATE_RECONNECTING) {
            // BluetoothThread: 正在重连接到...
            msg = new MessageEvent(EventTypeConstants.TYPE_BLUETOOTH_RECONNECTING_BY_SYS);
        }

        if (msg != null) {
            PopEventBus.getDefault().post(msg);
        }

        // Any drop out of the connected state pauses RTCM forwarding until the nav flag is set
        // again.
        if (state != STATE_CONNECTED) {
            mIsNavReceived = false;
        }
    }

    /**
     * Posts a bare event carrying the given type; the log code argument is not used in the body.
     */
    private void sendDisconnectedByUserMessage(LogCodeEnum logCode, int messageEventCode) {
        MessageEvent msg = new MessageEvent(messageEventCode);
        PopEventBus.getDefault().post(msg);
    }

    /**
     * Posts the disconnecting event, then wakes or breaks every blocking point: closing the socket
     * makes a pending readLine throw, notifyAll ends connectLoop's wait, interrupting breaks the
     * RTCM thread's take() or sleep, and the watchdog looper is quit. run() then ends through
     * CancelException and posts the disconnected event.
     */
    public void cancel() {
        sendDisconnectedByUserMessage(LogCodeEnum.BLUETOOTH_DISCONNECTING_BY_USER, EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTING_BY_USER);

        synchronized (this) {
            mCanceled = true;
            BluetoothSocket s = mSocket;
            if (s != null) {
                try {
                    mCallbacks.onStop();
                    // onStop() runs before the close and only when a socket exists. An IOException
                    // from either is logged.
                    s.close();
                } catch (IOException e) {
                    Ulog.e(TAG, "close() of connect socket failed", e);
                }
            }
            notifyAll();
        }
        if (mRtcmTransferThread != null) {
            mRtcmTransferThread.interrupt();
            mRtcmTransferThread = null;
        }
        if (null != mHandler) {
            mHandler.removeMessages(MSG_BTCONNECTSTATUS);
            handlerThread.quit();
        }

    }

    /**
     * Does nothing while RTCM writes are disabled. Otherwise the time is recorded even when
     * writeBinary() dropped the data because the link was not connected.
     */
    public void writeRtcm(byte[] buffer, int offset, int count) throws IOException {
        if (mRtcmWriteDisabled) {
            return;
        }
        writeBinary(buffer, offset, count);
        mLastRtcmWriteTime = System.currentTimeMillis();
        PopEventBus.debug("Ntrip write stream success. count=" + count);
    }

    /**
     * add() throws IllegalStateException when all 80 slots are full. The whole queue is then
     * cleared, and the snippet that did not fit is dropped too.
     */
    public void asyncWriteRtcm(RtcmSnippet rtcmSnippet) throws IOException {
        try {
            mRtcmSnippetBlockingDeque.add(rtcmSnippet);
            PopEventBus.debug("Ntrip write to Queue. Size=" + mRtcmSnippetBlockingDeque.size());
        } catch (IllegalStateException e) {
            // 队列已满时直接清空队列
            mRtcmSnippetBlockingDeque.clear();
            PopEventBus.debug("Ntrip clear the Queue.");
        }
    }

    /**
     * take() blocks until a snippet is queued. An interrupt from cancel() is swallowed here and
     * ends the call.
     */
    private void asyncReadRtcm() throws IOException {
        try {
            RtcmSnippet rtcmSnippet = mRtcmSnippetBlockingDeque.take();
            PopEventBus.debug("Ntrip read from Queue. Size=" + mRtcmSnippetBlockingDeque.size()
                    + " rtcm time: " + sSimpleDateFormat.get().format(new Date(rtcmSnippet.getCreateTime())));
            if (rtcmSnippet != null) {
                writeBinary(rtcmSnippet.getBuffer(), rtcmSnippet.getOffset(), rtcmSnippet.getCount());
                mLastRtcmWriteTime = System.currentTimeMillis();
                PopEventBus.debug("Ntrip read from Queue and RTCM count=" + rtcmSnippet.getCount());
            }
        } catch (InterruptedException e) {

        }
    }

    /**
     * Takes the stream under the lock but writes outside it, so a slow socket write does not block
     * setState(), cancel() or connect(). If the state is not connected, the call logs and returns
     * without throwing.
     */
    public void writeBinary(byte[] buffer, int offset, int count) throws IOException {
        OutputStream os;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                PopEventBus.debug("Bluetooth write() error: not connected.");
                Ulog.e(TAG, " ============== Bluetooth write() error: not connected. ===================");
                return;
            }
            os = mOutputStream;
        }

        os.write(buffer, offset, count);
        PopEventBus.debug("Bluetooth write() succeed.");
    }

    /**
     * Returns silently when not connected. The string is encoded with the platform default
     * charset, and any failure in the write is rethrown as a WzException with the Bluetooth error.
     */
    public void sendCommand(String command) {

        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
        }

        byte[] cs = command.getBytes();
        try {
            writeBinary(cs ,0 ,cs.length);
        } catch (Exception ex) {
            throw new WzException(WzException.ErrorEnum.ERROR_BLUETOOTH);
        }

        PopEventBus.debug("Bluetooth write " + command + " succeed.");
    }

    private class CancelException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Used at every point where run() must stop. It throws instead of returning a flag so one
     * catch in run() ends the whole cycle.
     */
    private synchronized void throwIfCancelRequested() throws CancelException {
        if (mCanceled) {
            throw new CancelException();
        }
    }

    /**
     * On success the socket and its streams are published under the lock. On failure the socket is
     * closed, the fields are reset to the dummy streams and the IOException is rethrown to
     * connectLoop().
     */
    private void connect() throws IOException {
        if (!mBtAdapter.isEnabled()) {
            throw new IOException("Bluetooth disabled");
        }

        // Opens an unauthenticated RFCOMM socket to the service record for UUID_SPP. connect()
        // blocks until it succeeds or fails.
        BluetoothSocket s = mBtDevice.createInsecureRfcommSocketToServiceRecord(UUID_SPP);

        try {
            s.connect();
            synchronized (this) {
                mSocket = s;
                mInputStream = s.getInputStream();
                mOutputStream = s.getOutputStream();
                // Cleared so that connectLoop's next failure marks the start of the disconnected
                // span it measures.
                mConnectTime = 0;
                mTotalUnConnectTime = 0;
                PopEventBus.debug("Start  connect Bluetooth ........ mConnectTime  " + mConnectTime);
            }
        } catch (IOException e) {
            synchronized (this) {
                PopEventBus.debug("Bluetooth connect() failed: " + e.getLocalizedMessage());
                try {
                    s.close();
                } catch (IOException e2) {
                    Ulog.e(TAG, "mSocket.close() failed: " + e2.getLocalizedMessage());
                }
                mSocket = null;
                mInputStream = DummyInputStream.instance;
                mOutputStream = DummyOutputStream.instance;
            }

            throw e;
        }

        PopEventBus.debug("Bluetooth connect() succeed");
    }

    /**
     * Returns only after a successful connect(). Each failure updates the unconnected-span
     * accounting, posts the reconnecting state, and waits up to 2000 ms before the next try.
     */
    private void connectLoop() throws CancelException {
        for (;;) {
            try {
                connect();
                break;
            } catch (IOException e) {
                synchronized (this) {
                    if (null != mWzSdkControllerListener) {
                        // Example: with the first failure at 0 ms and another at 310000 ms, the
                        // gap exceeds 300000, so wzColseSdk runs. mConnectTime is cleared with it,
                        // so a later failure starts a new span.
                        if (mConnectTime == 0) {
                            mConnectTime = System.currentTimeMillis();
                            PopEventBus.debug("IOException  mConnectTime == 0" + mConnectTime);
                        }
                        mExceptionTime = System.currentTimeMillis();
                        if (mExceptionTime > mConnectTime) {
                            mTotalUnConnectTime = mExceptionTime - mConnectTime;
                        }
                        PopEventBus.debug("BluetoothThread  Exception   mEexcetionTime " + mExceptionTime + "mConnectTime   =" + mConnectTime + "   mTotalUnConnectTime  " + mTotalUnConnectTime);
                        if (mTotalUnConnectTime > unConnectTime) {
                            PopEventBus.debug("BluetoothThread  UnConnect   TimeOut  :  UnConnect_Time  " + mTotalUnConnectTime);
                            mTotalUnConnectTime = 0;
                            mConnectTime = 0;
                            mWzSdkControllerListener.wzColseSdk();
                        }
                    }
                    // wait releases the lock, so cancel() can get in and its notifyAll ends the
                    // wait early. Cancellation is checked again before the next attempt.
                    throwIfCancelRequested();
                    try {
                        setState(STATE_RECONNECTING);
                        // wait() needs the monitor held, which the enclosing synchronized block
                        // provides.
                        wait(RECONNECT_TIMEOUT_MS);
                        throwIfCancelRequested();
                    } catch (InterruptedException ie) {
                        throwIfCancelRequested();
                    }
                }
            }
        }
    }

    private long readLineTime;
    /**
     * Reads newline-terminated lines from the stream captured when the loop starts. It returns
     * normally on end of stream or a read error, and throws CancelException only when cancel() was
     * requested.
     */
    private void transferDataLoop() throws CancelException {
        OutputStream nmeaLogStream = null;
        try {
            nmeaLogStream = WzLogStreamUtils.createNmeaLogStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(mInputStream));

            PopEventBus.debug("Bluetooth transferDataLoop() before readLine loop.");
            for (;;) {
                // While disabled, nothing is read and the watchdog is stopped. Setting
                // mDisableTerminalReadDone stops DebugInputStream from returning newlines.
                if (mDisableTerminalRead) {
                    // 屏蔽蓝牙数据读取
                    readLineTime = 0;
                    mHandler.removeMessages(MSG_BTCONNECTSTATUS);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    mDisableTerminalReadDone = true;
                    continue;
                }

                // Only the first pass after a reset arms the watchdog. Later passes just refresh
                // the timestamp, so the pending check measures time spent in the current readLine.
                if(readLineTime <= 0){
                    readLineTime = System.currentTimeMillis();
                    //定时判定
                    mHandler.sendEmptyMessageDelayed(MSG_BTCONNECTSTATUS, 2000L);
                } else{
                    readLineTime = System.currentTimeMillis();
                }

                String line = br.readLine();
                // Null means end of stream. The socket is closed and the method returns normally
                // so run() reports onDisconnected and reconnects.
                if (line == null) {
                    PopEventBus.debug("Bluetooth transferDataLoop() readLine get null.");
                    mSocket.close();
                    break;
                }

                PopEventBus.debug("Bluetooth transferDataLoop() readLine get data succeed.");
                PopEventBus.debug(line);
                if (nmeaLogStream != null) {
                    nmeaLogStream.write((line + "\n").getBytes());
                }
                // The callback runs on this thread, so a slow handler delays the next read and can
                // trip the 2000 ms watchdog.
                mCallbacks.onReceiveLine(line);

                throwIfCancelRequested();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PopEventBus.debug("Bluetooth transferDataLoop() get exception.", e);
            synchronized (this) {
                // 蓝牙连接断开时执行socket关闭
                try {
                    mSocket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                mInputStream = DummyInputStream.instance;
                mOutputStream = DummyOutputStream.instance;

                throwIfCancelRequested();
            }
        } finally {
            if (nmeaLogStream != null) {
                try {
                    nmeaLogStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //停止连接状态检测
            if (null != mHandler) {
                // Runs on every exit path so that a stale check cannot report a disconnect while
                // reconnecting.
                readLineTime = 0;
                mHandler.removeMessages(MSG_BTCONNECTSTATUS);
            }
        }
    }

    /**
     * Main loop of this thread: connect, report connected, read until the link drops, report
     * disconnected, then reconnect. The only exit is CancelException, which posts the final
     * disconnected event.
     */
    @Override
    public void run() {
        Ulog.i(TAG, "Bluetooth thread start!");
        // Renames this thread on every start.
        setName("BluetoothToLocalSocket-" + "BT");

        try {
            setState(STATE_CONNECTING);

            for (;;) {
                connectLoop();
                setState(STATE_CONNECTED);
                mCallbacks.onConnected();
                transferDataLoop();
                mCallbacks.onDisconnected();

                setState(STATE_RECONNECTING);
            }
        } catch (CancelException e) {
            sendDisconnectedByUserMessage(LogCodeEnum.BLUETOOTH_DISCONNECTED_BY_USER, EventTypeConstants.TYPE_BLUETOOTH_DISCONNECTED_BY_USER);
            Ulog.i(TAG, "BluetoothThread stopped!");
        }

    }

    /**
     * Placeholder input while no socket is open. Every read reports end of stream immediately.
     */
    public static class DummyInputStream extends InputStream {
        public static final DummyInputStream instance = new DummyInputStream();

        private DummyInputStream() {
        }

        @Override
        public int read() throws IOException {
            return -1;
        }

        @Override
        public int read(byte[] buffer, int offset, final int length) throws IOException {
            return -1;
        }
    }

    /**
     * Placeholder output while no socket is open. All bytes written are discarded.
     */
    public static class DummyOutputStream extends OutputStream {

        public static final DummyOutputStream instance = new DummyOutputStream();

        private DummyOutputStream() {
        }

        @Override
        public void write(int b) throws IOException {
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
        }
    }

    /**
     * Wraps a stream so that each byte read can be logged in hex. While reading is being disabled,
     * it returns newline bytes so a pending readLine completes instead of blocking.
     */
    public static class DebugInputStream extends InputStream {
        private InputStream is;
        private String prefix;
        private BluetoothThread bluetoothThread;

        public DebugInputStream(InputStream is, String prefix, BluetoothThread bluetoothThread) {
            this.is = is;
            this.prefix = prefix;
            this.bluetoothThread = bluetoothThread;
        }

        @Override
        public int read() throws IOException {
            // Returns newline (10) until transferDataLoop() marks the disable as done after its
            // 1000 ms sleep. setDisableTerminalRead() clears the done flag, so each new disable
            // starts this again.
            if (bluetoothThread.mDisableTerminalRead && !bluetoothThread.mDisableTerminalReadDone) {
                return (byte) '\n';
            }

            int b = is.read();

            if (bluetoothThread.mDebugBluetoothRw) {
                // Masking with 0xFF logs an end-of-stream −1 as "ff". Bulk reads use InputStream's
                // default, which calls this method once per byte.
                Ulog.d(TAG, prefix + Integer.toHexString(b & 0xFF));
            }

            return b;
        }
    }

    /**
     * Wraps a stream to log each byte written, in hex, when debugging is on. OutputStream's
     * default bulk write calls this once per byte, so array writes are logged byte by byte.
     */
    public static class DebugOutputStream extends OutputStream {
        private String prefix;
        private OutputStream os;
        private BluetoothThread bluetoothThread;

        public DebugOutputStream(OutputStream os, String prefix, BluetoothThread bluetoothThread) {
            this.os = os;
            this.prefix = prefix;
            this.bluetoothThread = bluetoothThread;
        }

        @Override
        public void write(int b) throws IOException {
            if (bluetoothThread.mDebugBluetoothRw) {
                Ulog.d(TAG, prefix + Integer.toHexString(b & 0xFF));
            }

            // The byte is forwarded after logging, so a write failure is raised only after the log
            // entry.
            os.write(b);
        }
    }

}
