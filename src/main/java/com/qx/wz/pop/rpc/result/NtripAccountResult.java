/*
 * Result typed to an NtripAccount payload. Each constructor only forwards to the matching Result
 * constructor, so the code stays 0 and the message stays null unless they are given.
 */
package com.qx.wz.pop.rpc.result;

import com.qx.wz.pop.rpc.dto.NtripAccount;

/**
 * 获取NTRIP账号的结果
 */
public class NtripAccountResult extends Result<NtripAccount> {

    public NtripAccountResult() {

    }

    public NtripAccountResult(NtripAccount data) {
        super(data);
    }

    public NtripAccountResult(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public NtripAccountResult(int errorCode, String errorMsg, NtripAccount data) {
        super(errorCode, errorMsg, data);
    }
}
