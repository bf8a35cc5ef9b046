/*
 * One constant, NtripRunError, whose code 1 is read through getCode.
 */
package com.qx.wz.ntrip;

/**
 * NTRIP运行错误码
 */
public enum NtripErrorCode {

    NtripRunError(1);

    private final int code;

    NtripErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
