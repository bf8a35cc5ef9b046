/*
 * Adds no state; the constructor passes buffer, offset and count unchanged to RtcmSnippet.
 */
package com.qx.wz.ntrip;

import com.qx.wz.sdk.rtcm.RtcmSnippet;

/**
 * NTRIP连接上读到的一段RTCM数据
 */
public class NtripSnippet extends RtcmSnippet {

    public NtripSnippet(byte[] buffer, int offset, int count) {
        super(buffer, offset, count);
    }
}
