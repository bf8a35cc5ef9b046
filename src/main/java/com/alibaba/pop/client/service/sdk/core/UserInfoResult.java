/*
 * A typed RPC result carrying a UserInfo payload. Each constructor forwards its arguments
 * unchanged to the matching Result constructor, covering the empty, success, error and
 * error-with-data forms.
 */
package com.alibaba.pop.client.service.sdk.core;

import com.cyrenex.android.common.vo.UserInfo;
import com.qx.wz.pop.rpc.result.Result;

public class UserInfoResult extends Result<UserInfo> {

    public UserInfoResult() {

    }

    public UserInfoResult(UserInfo userInfo) {
        super(userInfo);
    }

    public UserInfoResult(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    public UserInfoResult(int errorCode, String errorMsg, UserInfo data) {
        super(errorCode, errorMsg, data);
    }
}
