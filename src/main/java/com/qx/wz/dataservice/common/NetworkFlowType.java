/*
 * Four traffic categories; their constant names are used as flow-type strings.
 */
package com.qx.wz.dataservice.common;

/**
 * 网络流量类别：NTRIP收发和其他网络请求的收发
 */
public enum NetworkFlowType {
    IN_NTRIP,
    OUT_NTRIP,
    IN,
    OUT
}
