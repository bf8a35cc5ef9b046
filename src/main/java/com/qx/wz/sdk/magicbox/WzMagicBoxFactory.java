/*
 * Creates a manager. Each call builds a new CloudLogHelper from the context, the chip config and
 * the device type.
 */
package com.qx.wz.sdk.magicbox;

import android.content.Context;

import com.cyrenex.android.location.api.outloc.WzChipDiffConfig;

public class WzMagicBoxFactory {
    /**
     * 获取 WzMagicBoxManager 实例
     */
    public static WzMagicBoxManager getWzMagicBoxManager(Context context, WzChipDiffConfig config,String deviceType) {
        return new CloudLogHelper(context, config,deviceType);
    }
}
