/*
 * Callback through which parts of the SDK, such as the Bluetooth thread, ask for the whole SDK to
 * close.
 */
package com.cyrenex.android.location.api.outloc;

/**
 * Lets the SDK's own parts close the SDK.
 */
public interface WzSdkControllerListener {
    void wzColseSdk();
}
