package com.cyrenex.android.location.impl;

/**
 * Codes of the cloud logs WzLogUpload writes; each code is the event type it logs (see
 * EventTypeConstants).
 */
public enum LogCodeEnum {
    TYPE_OUT_LOCATION_MANAGER_START("601"),
    TYPE_OUT_LOCATION_MANAGER_STOP("602"),
    BLUETOOTH_CONNECTING_BY_USER("300"),
    BLUETOOTH_CONNECTED_BY_USER("301"),
    BLUETOOTH_DISCONNECTING_BY_USER("302"),
    BLUETOOTH_DISCONNECTED_BY_USER("303"),
    BLUETOOTH_RECONNECTING_BY_SYS("304"),
    BLUETOOTH_CONNECTED_BY_SYS("305"),
    NTRIP_ICY_200_OK("400"),
    NTRIP_SOURCETABLE_200_OK("401"),
    NTRIP_UNAUTHORIZED("402"),
    NTRIP_UNKNOWN_ERROR("403");

    private final String mCode;

    LogCodeEnum(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
