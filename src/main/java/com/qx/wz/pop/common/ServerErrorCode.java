/*
 * Each constant carries an int code that getCode returns, ready to pass into a WzException.
 */
package com.qx.wz.pop.common;

/**
 * Codes for errors found on the client side of a server call.
 */
public enum ServerErrorCode {
    // 服务器返回结果为空
    RESULT_IS_NULL(-100),
    // 参数缺失，与服务器的参数缺失码相同
    PARAM_MISSING(4001);

    private int code;

    ServerErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
