/*
 * Receives heartbeat bytes and received text lines from BluetoothThread.
 */
package com.qx.wz.sdk.magicbox;

public interface ConnectionListener {
    void onData(byte[] data);
    
    void onLine(String line);
}
