/*
 * Shared argument check for API calls. A blank string aborts the call with a WzException that
 * carries the PARAM_MISSING code.
 */
package com.qx.wz.pop.util;

import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;

public class ApiCommonUtils {

    /**
     * Null, empty or whitespace-only values throw PARAM_MISSING naming the parameter.
     */
    public static void validateParams(String value, String name) throws WzException {
        if (value == null || value.trim().length() == 0) {
            throw new WzException(ServerErrorCode.PARAM_MISSING.getCode(), name + " is blank");
        }
    }
}
