/*
 * Reads fixes from an RTK receiver over Bluetooth. start() creates a BluetoothThread for the
 * configured address, and its callbacks send every received line to an NmeaProcessor, which makes
 * the fixes and hands them straight to the callback; link changes become status changes here.
 * Because the processor and the connection callbacks both use the callback set before start(),
 * that setter must run first. stop() cancels the thread and clears it, so the next start() opens a
 * new link.
 */
package com.cyrenex.android.location.impl.outloc;

import android.content.Context;

import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.api.WzException;
import com.cyrenex.android.location.api.outloc.WzOutLocationListener;
import com.cyrenex.android.location.api.outloc.WzRtkConfig;
import com.cyrenex.android.location.api.outloc.WzSdkControllerListener;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothCallbacks;
import com.cyrenex.android.location.impl.outloc.bt.BluetoothThread;
import com.cyrenex.android.location.impl.outloc.nmea.NmeaProcessor;

/**
 * Fixes from an RTK receiver over Bluetooth: its GGA and RMC lines become fixes, and the link
 * coming and going is reported as AVAILABLE and TEMPORARILY_UNAVAILABLE.
 */
public class WzOutLocationRtkAlgorithm implements WzOutLocationAlgorithm {

    private static final String TAG = "WzOutLocationRtkAlgorithm";

    /**
     * Gives the receiver's Bluetooth address when start() runs.
     */
    private WzRtkConfig mRtkConfig;
    private WzSdkControllerListener mControllerListener;
    private WzOutLocationChangedCallback mCallback;
    private NmeaProcessor mNmeaProcessor;
    private BluetoothThread mBluetoothThread;

    public WzOutLocationRtkAlgorithm(Context context, WzRtkConfig rtkConfig, WzSdkControllerListener controllerListener) {
        mRtkConfig = rtkConfig;
        mControllerListener = controllerListener;
        // The processor is made once and kept across stop and start, tagging its fixes as RTK.
        mNmeaProcessor = new NmeaProcessor(WzLocationTech.RTK);
    }

    @Override
    public void setWzOutLocationChangedCallback(WzOutLocationChangedCallback callback) {
        // The processor delivers fixes by itself, so the callback has to be given to it as well as
        // kept here for status changes.
        mNmeaProcessor.setLocationChangedCallback(callback);
        mCallback = callback;
    }

    @Override
    public void start() throws WzException {
        Ulog.i(TAG, "start");
        // A second start() is ignored while a thread exists.
        if (null != mBluetoothThread) {
            return;
        }

        BluetoothCallbacks callbacks = new BluetoothCallbacks() {
            @Override
            public void onConnected() {
                Ulog.i(TAG, "Bluetooth onConnected");
                // Dereferences mCallback, so a connection made before the callback was set would
                // fail here.
                mCallback.onStatusChanged(WzOutLocationListener.AVAILABLE);
            }

            @Override
            public void onStop() {
                // A stop asked for by the user changes no status; only a lost link reports
                // TEMPORARILY_UNAVAILABLE.
                Ulog.i(TAG, "Bluetooth onStop");
            }

            @Override
            public void onDisconnected() {
                Ulog.e(TAG, "Bluetooth onDisconnected");
                mCallback.onStatusChanged(WzOutLocationListener.TEMPORARILY_UNAVAILABLE);
            }

            @Override
            public void onReceiveLine(String line) {
                // A line that does not parse is skipped rather than dropping the link.
                try {
                    mNmeaProcessor.process(line);
                } catch (Exception e) {
                    Ulog.e(TAG, "onReceiveLine", e);
                }
            }
        };

        // The controller listener is passed on so the thread can ask for the SDK to close.
        mBluetoothThread = new BluetoothThread(mRtkConfig.getBtAddr(), callbacks, mControllerListener);
        mBluetoothThread.start();
    }

    @Override
    public void stop() throws WzException {
        Ulog.i(TAG, "stop");
        if (null != mBluetoothThread) {
            mBluetoothThread.cancel();
            // Clearing the field after cancel() is what lets a later start() make a new thread
            // instead of returning early.
            mBluetoothThread = null;
        }
    }
}
