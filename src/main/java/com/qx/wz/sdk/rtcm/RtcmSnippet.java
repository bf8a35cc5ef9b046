/*
 * Describes a slice of a byte array together with the wall-clock time at which the slice was
 * wrapped. The array is stored by reference, not copied, so later writes to it show through the
 * getters.
 */
package com.qx.wz.sdk.rtcm;

/**
 * 一段RTCM数据：buffer中从offset开始的count个字节，createTime为创建时的本机时间
 */
public class RtcmSnippet {

    private byte[] buffer;
    private int offset;
    private int count;
    private long createTime;

    public RtcmSnippet(byte[] buffer, int offset, int count) {
        this.buffer = buffer;
        this.offset = offset;
        this.count = count;
        this.createTime = System.currentTimeMillis();
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

    public long getCreateTime() {
        return createTime;
    }
}
