/*
 * Orders the levels by an int, from 0 for DEBUG up to 3 for ERROR, read through getValue.
 */
package com.qx.wz.dataservice.common;

/**
 * 云日志等级，值不小于服务配置的cloudLogUploadLevel的日志才会保存
 */
public enum CloudLogLevel {

    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3);

    private final int value;

    CloudLogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
