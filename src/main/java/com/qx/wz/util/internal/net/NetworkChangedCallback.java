/*
 * Single-method listener. True means connected, false means connectivity was lost.
 */
package com.qx.wz.util.internal.net;

/**
 * Told by NetworkManager (on its networkListener thread) when connectivity comes or goes.
 */
public interface NetworkChangedCallback {
    void onNetworkChanged(boolean isNetConnect);
}
