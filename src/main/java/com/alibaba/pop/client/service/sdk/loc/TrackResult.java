/*
 * A typed RPC result for a track lookup, carrying a core-package Track. Each of the four
 * constructors hands its arguments straight to the matching Result constructor, and the class adds
 * no fields.
 */
package com.alibaba.pop.client.service.sdk.loc;

import com.qx.wz.pop.rpc.result.Result;

/**
 * Track 查询结果
 *
 */
public class TrackResult extends Result<com.alibaba.pop.client.service.sdk.core.Track> {

    public TrackResult() {

    }

    public TrackResult(com.alibaba.pop.client.service.sdk.core.Track data) {
        super(data);
    }

    public TrackResult(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public TrackResult(int errorCode, String errorMsg, com.alibaba.pop.client.service.sdk.core.Track data) {
        super(errorCode, errorMsg, data);
    }
}
