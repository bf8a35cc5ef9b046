/*
 * Adds an int code to a checked exception. Both constructors store the code, and getCode returns
 * it unchanged, whether it is a server code or a client one such as
 * ServerErrorCode.RESULT_IS_NULL.
 */
package com.qx.wz.exception;

/**
 * Checked error of the SDK services. The code is a server code or one of the SDK's status codes
 * (for example WzMagicBoxCode), and callers forward it as a status.
 */
public class WzException extends Exception {

    private int code;

    public WzException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public WzException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
