/*
 * Extends the location package's WzUtils so its static helpers stay reachable under this name, and
 * adds one lookup among bonded Bluetooth devices.
 */
package com.qx.wz.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * The location package's helpers (sleepInMillis and the rest), plus the MagicBox pairing check.
 */
public class WzUtils extends com.cyrenex.android.location.impl.WzUtils {

    /**
     * True when the receiver with this Bluetooth address is among the phone's bonded devices.
     * A phone without Bluetooth has none.
     */
    public static boolean isMagicBoxPaired(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both a missing adapter and a null bonded set lead to the same false result.
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded == null) {
            return false;
        }
        for (BluetoothDevice device : bonded) {
            // A plain String.equals, so the match is exact and case-sensitive: a lower-case
            // address does not match an upper-case bonded one.
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }
}
