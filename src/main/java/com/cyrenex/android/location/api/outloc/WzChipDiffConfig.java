/*
 * Configuration for a Bluetooth-connected chip-differential box. It extends the shared SDK config
 * with a device address, an Ntrip user type and an Ntrip setting. Every constructor sets the
 * inherited device category to CHIP_DIFF_BOX. Each also picks the inherited location technique:
 * WALKINERTIAL when a needWalkinertial flag is true, CHIP_DIFF otherwise. Constructors differ in
 * whether they take an appUser, in the order of the user type and address, and in whether they
 * create an empty WzNtripSetting or store the caller's.
 */
package com.cyrenex.android.location.api.outloc;

import android.text.TextUtils;

import com.cyrenex.android.common.beans.WzDeviceCategory;
import com.cyrenex.android.common.beans.WzLocationTech;
import com.cyrenex.android.common.beans.WzSdkConfig;
import com.cyrenex.android.common.beans.WzSdkType;
import com.qx.wz.ntrip.WzNtripSetting;

/**
 * {@link WzOutLocationManager}连接蓝牙设备配置类
 * @see WzOutLocationManager#requestSingleUpdate(WzOutLocationListener, android.os.Handler, java.util.Map)
 * @see WzOutLocationManager#requestLocationUpdates(long, float, WzOutLocationListener, android.os.Handler, java.util.Map)
 */
public class WzChipDiffConfig extends WzSdkConfig {
    //BT device address
    private String mBtAddr;
    /**
     * Stays 0 when the object is built through the constructor that takes no user type.
     */
    private int mWzNtripUserType;
    /**
     * Constructors without a setting parameter create a new empty WzNtripSetting. Those that take
     * one store the passed reference as is, null included.
     */
    private WzNtripSetting mWzNtripSetting;

    /**
     * Delegates with needWalkinertial false, so the technique is CHIP_DIFF; the base config
     * receives the SDK type name in place of an appUser.
     */
    public WzChipDiffConfig(String appKey, String appSecret, String btAddr, int wzNtripUserType) {
        this(appKey, appSecret, btAddr, wzNtripUserType, false);
    }

    /**
     * Delegates with needWalkinertial false, so the technique is CHIP_DIFF.
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, String btAddr, int wzNtripUserType) {
        this(appKey, appSecret, appUser, btAddr, wzNtripUserType, false);
    }

    /**
     * Passes the ANDROID_LOCATION_SDK type name to the base constructor where the other
     * constructors pass appUser.
     */
    public WzChipDiffConfig(String appKey, String appSecret, String btAddr, int wzNtripUserType, boolean needWalkinertial) {
        super(appKey, appSecret, WzSdkType.ANDROID_LOCATION_SDK.name());
        mBtAddr = btAddr;
        if (needWalkinertial) {
            mLocationTech = WzLocationTech.WALKINERTIAL;
        } else {
            mLocationTech = WzLocationTech.CHIP_DIFF;
        }
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
        mWzNtripUserType = wzNtripUserType;
        mWzNtripSetting = new WzNtripSetting();
    }

    public WzChipDiffConfig(String appKey, String appSecret, String appUser, String btAddr, int wzNtripUserType, boolean needWalkinertial) {
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        if (needWalkinertial) {
            mLocationTech = WzLocationTech.WALKINERTIAL;
        } else {
            mLocationTech = WzLocationTech.CHIP_DIFF;
        }
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
        mWzNtripUserType = wzNtripUserType;
        mWzNtripSetting = new WzNtripSetting();
    }

    /**
     * Always uses CHIP_DIFF, with no walk-inertial option.
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, String btAddr, int wzNtripUserType, WzNtripSetting wzNtripSetting) {
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        mLocationTech = WzLocationTech.CHIP_DIFF;
        mWzNtripSetting = wzNtripSetting;
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
        mWzNtripUserType = wzNtripUserType;
    }


    /**
     * Same effect as the constructor that takes btAddr before the user type; only the parameter
     * order differs. Swapping the int and the address at a call site selects the other overload
     * with identical results.
     */
    public WzChipDiffConfig(String appKey, String appSecret, String appUser, int wzNtripUserType, String btAddr, WzNtripSetting wzNtripSetting) {
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        mWzNtripUserType = wzNtripUserType;
        mLocationTech = WzLocationTech.CHIP_DIFF;
        mWzNtripSetting = wzNtripSetting;
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    public WzChipDiffConfig(String appKey, String appSecret, String appUser, int wzNtripUserType, String btAddr, boolean needWalkinertial, WzNtripSetting wzNtripSetting) {
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        mWzNtripUserType = wzNtripUserType;
        if (needWalkinertial) {
            mLocationTech = WzLocationTech.WALKINERTIAL;
        } else {
            mLocationTech = WzLocationTech.CHIP_DIFF;
        }

        mWzNtripSetting = wzNtripSetting;
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    /**
     * Takes no user type, so mWzNtripUserType keeps its default of 0.
     */
    public WzChipDiffConfig(String appKey,
                            String appSecret,
                            String appUser,
                            String btAddr,
                            boolean needWalkinertial,
                            WzNtripSetting wzNtripSetting) {
        super(appKey, appSecret, appUser);
        mBtAddr = btAddr;
        if (needWalkinertial) {
            mLocationTech = WzLocationTech.WALKINERTIAL;
        } else {
            mLocationTech = WzLocationTech.CHIP_DIFF;
        }
        mWzNtripSetting = wzNtripSetting;
        mWzDeviceCategory = WzDeviceCategory.CHIP_DIFF_BOX;
    }

    public String getBtAddr() {
        // Null or empty addresses are returned unchanged; any other value is trimmed, e.g. " AA:BB
        // " becomes "AA:BB".
        return TextUtils.isEmpty(mBtAddr) ? mBtAddr : mBtAddr.trim();
    }

    /**
     * Returns 0 because no user id is stored in this config.
     */
    public long getWzUserId() {
        return 0;
    }

    /**
     * Returns 0 because no app id is stored in this config.
     */
    public long getWzAppId() {
        return 0;
    }


    public int getWzNtripUserType() {
        return mWzNtripUserType;
    }

    public WzNtripSetting getWzNtripSetting() {
        return mWzNtripSetting;
    }

    /**
     * Replaces the setting after construction; getWzNtripSetting then returns this exact
     * reference.
     */
    public void setWzNtripSetting(WzNtripSetting wzNtripSetting) {
        mWzNtripSetting = wzNtripSetting;
    }
}
