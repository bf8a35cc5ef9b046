/*
 * Callbacks a Bluetooth connection raises; the RTK algorithm implements them to turn link events
 * into status changes and lines into fixes.
 */
package com.cyrenex.android.location.impl.outloc.bt;

/**
 * Events of a Bluetooth link: connected, stopped by the user, lost, and each text line read.
 */
public interface BluetoothCallbacks {
    void onConnected();

    void onStop();

    void onDisconnected();

    void onReceiveLine(String line);
}
