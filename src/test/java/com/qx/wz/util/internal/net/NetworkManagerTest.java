/*
 * Tests that a private NetworkManager can be unregistered again after its last callback has closed
 * it, and after an explicit close, without throwing.
 */
package com.qx.wz.util.internal.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void closingAgainAfterTheLastCallbackIsHarmless() {
        NetworkManager.init(RuntimeEnvironment.getApplication());
        // a manager of its own: the shared one keeps other tests' callbacks
        NetworkManager manager = new NetworkManager();
        NetworkChangedCallback callback = connected -> { };
        manager.registerCallback(callback);
        // the last callback closes it; closing again, or removing from the empty list, must not throw
        manager.unregisterCallback(callback);
        manager.close();
        manager.unregisterCallback(callback);
    }
}
