/*
 * Lazily created, process-wide holder for one WzNtripSetting. getInstance and release lock the
 * same class monitor, and release always clears the setting.
 */
package com.qx.wz.sdk.magicbox.log;

import com.qx.wz.ntrip.WzNtripSetting;

/**
 * 保存MagicBox启动算法时使用的NTRIP设置，关闭时释放
 */
public class MagicBoxConfigHolder {

    private static MagicBoxConfigHolder instance;

    public WzNtripSetting sdkConfig;

    public static synchronized MagicBoxConfigHolder getInstance() {
        if (null == instance) {
            instance = new MagicBoxConfigHolder();
        }
        return instance;
    }

    public void release() {
        sdkConfig = null;
        synchronized (MagicBoxConfigHolder.class) {
            // The singleton is dropped only when this holder is still the current one, so an older
            // holder released late cannot unset a newer instance.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
