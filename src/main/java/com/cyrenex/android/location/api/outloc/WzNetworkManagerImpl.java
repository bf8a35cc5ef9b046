/*
 * Keeps a list of network callbacks and, on notifyNetworkChange, calls each one in order of
 * registration with whether the server side can be reached.
 */
package com.cyrenex.android.location.api.outloc;

import com.qx.wz.util.internal.net.NetworkChangedCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells every registered callback whether the SDK's server side is reachable.
 */
public class WzNetworkManagerImpl {

    /**
     * A copy-on-write list lets callbacks be registered while a notification is running; that pass
     * works on a snapshot and does not see the new one.
     */
    private List<NetworkChangedCallback> mCallbacks = new CopyOnWriteArrayList<NetworkChangedCallback>();

    /**
     * A null callback is dropped; the same callback registered twice is called twice.
     */
    public void registerNetworkChangedCallback(NetworkChangedCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    public void notifyNetworkChange(boolean isNetConnect) {
        for (NetworkChangedCallback callback : mCallbacks) {
            callback.onNetworkChanged(isNetConnect);
        }
    }
}
