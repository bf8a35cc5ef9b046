/*
 * Links a Bluetooth receiver with an NTRIP correction stream. start creates a BluetoothThread
 * whose onConnected callback posts a message to a private HandlerThread, and that handler creates
 * and starts the NtripAlgorithm. Lines starting with "$NAV," go to the NavProcessor: a valid fix
 * is sent to NTRIP as GGA at most once a minute, and invalid fixes that span 5 seconds raise a
 * no-satellite status. RTCM data from NTRIP is written back through the Bluetooth thread, and
 * NTRIP status codes are mapped to WzMagicBoxCode statuses on the location callback. stop tears
 * down both links.
 */
package com.qx.wz.sdk.magicbox;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.EventTypeConstants;
import com.cyrenex.android.location.impl.outloc.WzOutLocationAlgorithm;
import com.cyrenex.android.location.impl.outloc.WzOutLocationChangedCallback;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothCallbacks;
import com.cyrenex.android.location.impl.outloc.nmea.NavProcessor;
import com.cyrenex.android.location.impl.outloc.nmea.NmeaProcessor;
import com.cyrenex.android.location.impl.outloc.nmea.parser.NAVParser;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.ntrip.NtripAlgorithm;
import com.qx.wz.ntrip.NtripChangedCallback;
import com.qx.wz.ntrip.NtripSnippet;
import com.qx.wz.ntrip.WzNtripSetting;

import java.io.IOException;

public class MagicBoxAlgorithm implements WzOutLocationAlgorithm, NtripChangedCallback {

    private BluetoothThread bluetoothThread;

    private WzOutLocationChangedCallback locationCallback;
    private ConnectionListener connectionListener;

    private NmeaProcessor nmeaProcessor;

    private NavProcessor navProcessor;
    /**
     * Time in milliseconds of the last GGA sent to NTRIP. It starts at 0, so the first valid fix
     * is sent at once.
     */
    private long lastGgaSendTime;


    /**
     * Start time of the current run of invalid NAV lines. A value of 0 means no run is in
     * progress.
     */
    private long noNavSinceTime;
    /**
     * A dedicated looper, so startNtrip runs on this thread and not on whichever thread calls
     * onConnected.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private final int connectedMessage = 1;

    private Context context;
    private WzNtripSetting ntripSetting;
    private NtripAlgorithm ntripAlgorithm;
    private WzChipDiffConfig chipDiffConfig;
    private WzSdkControllerListener controllerListener;

    public MagicBoxAlgorithm(Context context, WzChipDiffConfig chipDiffConfig, WzSdkControllerListener controllerListener) {
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        this.context = context.getApplicationContext();
        this.chipDiffConfig = chipDiffConfig;
        // Initial NTRIP setting from the config. setNtripSetting may replace it later.
        this.ntripSetting = this.chipDiffConfig.getWzNtripSetting();
        nmeaProcessor = new NmeaProcessor(WzLocationTech.CHIP_DIFF);
        navProcessor = new NavProcessor(WzLocationTech.CHIP_DIFF);

        this.controllerListener = controllerListener;

        handlerThread = new HandlerThread("WzMagicBoxAlgorithm");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case connectedMessage:
                        MagicBoxAlgorithm.this.startNtrip();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void setWzOutLocationChangedCallback(WzOutLocationChangedCallback callback) {
        // The same callback goes to both processors and is kept for status reports. Set it before
        // start, because startBluetooth hands it to the thread when the thread is built, and the
        // status paths dereference it.
        nmeaProcessor.setLocationChangedCallback(callback);
        navProcessor.setLocationChangedCallback(callback);
        locationCallback = callback;
    }

    private void startBluetooth() {

        // Makes start idempotent while a thread exists. stop clears the field so a later start can
        // build a new thread.
        if (null != bluetoothThread) {
            return;
        }

        BluetoothCallbacks callbacks = new BluetoothCallbacks() {

            @Override
            public void onConnected() {
                Ulog.i("WzMagicBoxAlgorithm", "Bluetooth onConnected");
                // Only posts the message. The NTRIP start itself happens in handleMessage on the
                // handler thread.
                handler.sendEmptyMessage(connectedMessage);
            }

            @Override
            public void onStop() {
                Ulog.i("WzMagicBoxAlgorithm", "Bluetooth onStop");
            }

            @Override
            public void onDisconnected() {
                Ulog.e("WzMagicBoxAlgorithm", "Bluetooth onDisconnected");
            }

            @Override
            public void onReceiveLine(String line) {

                try {
                    // NAV sentences drive positioning. Every other line is checked only for
                    // version or upgrade text.
                    if (line.startsWith("$NAV,")) {
                        boolean verifyGGA = navProcessor.process(line);
                        long currentTimeMillis = System.currentTimeMillis();
                        PopEventBus.debug("=======Verify GGA : " + verifyGGA);
                        // Transfer is switched on once a NAV line has arrived.
                        bluetoothThread.setTransferEnabled(true);
                        PopEventBus.debug("onReceiveLine    isReceiveNav  " + bluetoothThread.isTransferEnabled());
                        if (!verifyGGA) {
                            // Example: an invalid line at t=1000 opens the run. An invalid line at
                            // t=5500 (4500 ms) does nothing. At t=6000 (5000 ms) the status fires
                            // and the run resets, so the next invalid line opens a new one.
                            if (noNavSinceTime == 0) {
                                noNavSinceTime = System.currentTimeMillis();
                            } else {
                                //如果持续5s没有收到，通知上层收到了无效几何信息
                                if (currentTimeMillis - noNavSinceTime >= 5000) {
                                    locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_LOCATION_NOSATELLITE_SIGNAL);
                                    noNavSinceTime = 0;
                                }
                            }
                        } else if (verifyGGA && lastGgaSendTime + 60 * 1000 < currentTimeMillis) {
                            // A valid line ends any invalid streak.
                            noNavSinceTime = 0;
                            // The GGA is built from the latest parsed position, not from the raw
                            // line.
                            NAVParser parser = navProcessor.getLatestNAVParser();
                            ntripAlgorithm.sendGga(parser.getPosition().getLatitude(), parser.getPosition().getLongitude());
                            // Example: with lastGgaSendTime at 60000, a valid fix at 120000 is not
                            // sent because the check is strict. One at 120001 is sent and moves
                            // the mark.
                            lastGgaSendTime = currentTimeMillis;
                            PopEventBus.debug("=======Start Send GGA ");
                        } else {
                            // A valid fix inside the 60-second window still ends any invalid run,
                            // but nothing is sent.
                            noNavSinceTime = 0;
                        }
                    } else {
                        //发送版本号
                        if (line.contains("Version:  KA-120 ")) {
                            // Skips the 10 characters of "Version:  " so the message starts at
                            // "KA-120". For example, "Version:  KA-120 1.2" yields "KA-120 1.2".
                            String message = line.substring(line.indexOf("Version:  KA-120 ") + "Version:  ".length());
                            PopEventBus.getDefault().post(new MessageEvent(511, message));

                        } else if (line.contains("Version:  KA-120_")) {
                            // The first matching branch wins. A "KA-120-RP_" line contains neither
                            // "KA-120 " nor "KA-120_", so it falls through to the next branch.
                            String message = line.substring(line.indexOf("Version:  KA-120_") + "Version:  ".length());
                            PopEventBus.getDefault().post(new MessageEvent(511, message));
                            Ulog.e("Version:  KA-120_", " *******1****** " + message);
                        } else if (line.contains("Version:  KA-120-RP_")) {
                            String message = line.substring(line.indexOf("Version:  KA-120-RP_") + "Version:  ".length());
                            // The RP variant is posted as event 521 instead of 511.
                            PopEventBus.getDefault().post(new MessageEvent(521, message));
                            Ulog.e("Version:  KA-120-RP_", " ******2******* " + message);
                        } else if (line.contains("Programming Completed Successfully")) {
                            PopEventBus.getDefault().post(new MessageEvent(EventTypeConstants.TYPE_TERMINAL_VERSION_UPGRADE_DONE));
                        }

                    }
                } catch (Exception e) {
                    // Catches any exception from parsing, sending or posting, so one bad line is
                    // logged and does not escape the callback.
                    Ulog.e("WzMagicBoxAlgorithm", "onReceiveLine", e);
                }
            }
        };


        // The callbacks, location callback and line listener are all attached before start, so the
        // thread has them from its first line.
        bluetoothThread = new BluetoothThread(chipDiffConfig.getBtAddr(), callbacks, controllerListener);
        bluetoothThread.setLocationCallback(locationCallback);
        bluetoothThread.setLineListener(connectionListener);
        bluetoothThread.start();

    }

    @Override
    public void start() throws WzException {
        Ulog.i("WzMagicBoxAlgorithm", "start");
        startBluetooth();

    }

    @Override
    public void stop() throws WzException {
        Ulog.i("WzMagicBoxAlgorithm", "stop");
        try {
            if (null != bluetoothThread) {
                // Disconnects Bluetooth first, then stops NTRIP. Each field is nulled so a later
                // start rebuilds it.
                bluetoothThread.disconnect();
                bluetoothThread = null;
            }
            if (null != ntripAlgorithm) {
                ntripAlgorithm.stop();
                ntripAlgorithm = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNtrip() {
        // Only the first connection creates NTRIP. Later onConnected messages reuse the running
        // instance.
        if (null == ntripAlgorithm) {
            // Uses the current ntripSetting, which may already have been replaced through
            // setNtripSetting.
            ntripAlgorithm = new NtripAlgorithm(context, this.ntripSetting);
            ntripAlgorithm.setChangedCallback(this);
            try {
                ntripAlgorithm.start();
            } catch (com.qx.wz.exception.WzException e) {
                e.printStackTrace();
            }
        }
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setNtripSetting(WzNtripSetting ntripSetting) {

        // A null setting is ignored. A non-null one is also pushed to a running NtripAlgorithm, so
        // it takes effect without a restart.
        if (ntripSetting != null) {
            this.ntripSetting = ntripSetting;
            if (null != ntripAlgorithm) {
                ntripAlgorithm.setWzNtripSetting(this.ntripSetting);
            }
        }
    }

    @Override
    public void onRtcmDatachanged(NtripSnippet rtcmSnippet) {
        try {
            Ulog.d("WzMagicBoxAlgorithm", "onRtcmDatachanged Count = " + rtcmSnippet.getCount());

            // Forwards the correction bytes to the receiver over Bluetooth, using the snippet's
            // own offset and count.
            bluetoothThread.write(rtcmSnippet.getBuffer(), rtcmSnippet.getOffset(),
                    rtcmSnippet.getCount());

            if (null != CloudLogHelper.dataManager) {
                // Records the incoming flow as offset plus count bytes, keyed by the receiver's
                // Bluetooth address.
                CloudLogHelper.dataManager.saveNetworkFlow(this.chipDiffConfig.getBtAddr(), NetworkFlowType.IN_NTRIP + "", rtcmSnippet.getOffset() + rtcmSnippet.getCount(),"");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorChanged(String sourcename, com.qx.wz.exception.WzException exception) {

    }

    @Override
    public void onStatusChanged(int status, String sourcetable) {
        try {
            Ulog.d("WzMagicBoxAlgorithm", "onStatusChanged " + status);

            // Only these five codes reach the location callback. Every status, mapped or not, is
            // still saved to the cloud log below.
            if (status == CloudLogCode.NTRIP_ALREADY_CONNECT.getCode()) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NTRIP_CONNECTED);
            } else if (status == CloudLogCode.NTRIP_FINILLY_CLOSE.getCode()) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NTRIP_DISCONNECTED);
            } else if (status == CloudLogCode.NTRIP_UNAUTHORIZED.getCode()) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NTRIP_UNAUTHORIZED);
            } else if (status == CloudLogCode.NTRIP_ICY_200_OK.getCode()) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NTRIP_RTCM_SUCCESS);
            } else if (status == CloudLogCode.NTRIP_STOP.getCode()) {
                locationCallback.onStatusChanged(WzMagicBoxCode.QXWZ_STATUS_NTRIP_STOP);
            }
            if (null != CloudLogHelper.dataManager) {
                // Each status is logged as its numeric code in text form with a count of 1.
                CloudLogHelper.dataManager.saveCloudLog(status + "", "", 1L);
            }


        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getGGA(String gga) {
        try {
            // Called with each GGA sent to NTRIP. Its length in characters is recorded as outgoing
            // flow.
            Ulog.d("WzMagicBoxAlgorithm", "SendGGA Count = " + gga.length());

            if (null != CloudLogHelper.dataManager) {
                CloudLogHelper.dataManager.saveNetworkFlow(this.chipDiffConfig.getBtAddr(), NetworkFlowType.OUT_NTRIP + "", gga.length(),"");
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
