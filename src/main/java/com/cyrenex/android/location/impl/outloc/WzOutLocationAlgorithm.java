/*
 * Common face of every fix source, so the manager can start, stop and feed any of them the same
 * way.
 */
package com.cyrenex.android.location.impl.outloc;

import com.cyrenex.android.location.api.WzException;

/**
 * A source of fixes. The callback is set before start().
 */
public interface WzOutLocationAlgorithm {
    void setWzOutLocationChangedCallback(WzOutLocationChangedCallback callback);

    /**
     * Both start and stop may throw WzException.
     */
    void start() throws WzException;

    void stop() throws WzException;
}
