/*
 * Turns a server Result into an exception or a normal return. A null result throws a null-result
 * error, code 0 returns, and every other code throws one WzMagicBoxCode status carrying the
 * server's message.
 */
package com.qx.wz.sdk.magicbox;

import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.result.Result;

public class ServerResultChecker {
    
    
    public static void checkResult(Result result) throws WzException {
        
        if (result == null) {
            throw new WzException(ServerErrorCode.RESULT_IS_NULL.getCode(),
                    "The result gets from server is null.");
        }
        
        int code = result.getCode();
        String msg = result.getMessage();
        throwForCode(code,msg);
        
    }
    /**
     * Server codes 4001 and 21002 both become the missing-parameter status, and 1016 becomes the
     * NTRIP user limit. Example: code 21102 throws QXWZ_STATUS_OPENAPI_INCORRECT_PASSWORD (2004)
     * with msg.
     */
    public static void throwForCode(int code,String msg) throws WzException{
        if (code==0){
            return;
        }
        // 服务器返回 message.
        switch (code) {
            case 4001:
            case 21002:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_PARAM_MISSING, msg);
            case 21100:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_ACCOUNT_NOT_EXIST, msg);
            case 21101:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_DUPLICATE_ACCOUNT, msg);
            case 21102:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_INCORRECT_PASSWORD, msg);
            case 21103:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_DISABLED_ACCOUNT, msg);
            case 21104:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_NO_AVAILABLE_ACCOUNT, msg);
            case 21105:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_NO_RELATED_POPUSER, msg);
            case 21106:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_ACCOUNT_EXPIRE, msg);
            case 1016:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_NTRIP_USER_MAX, msg);
            // These listed codes behave exactly like default, as does any code not listed above.
            case -500:
            case 5001:
            case 29999:
            case -1:
            default:
                throw new WzException(WzMagicBoxCode.QXWZ_STATUS_OPENAPI_SYSTEM_ERROR, msg);
        }

    }
}
