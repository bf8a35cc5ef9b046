/*
 * A single constant, ANDROID_LOCATION_SDK, so every caller reports the same SDK type.
 */
package com.cyrenex.android.common.beans;

/**
 * SDK类型. Its name is sent to the server as the SDK type.
 */
public enum WzSdkType {
    ANDROID_LOCATION_SDK
}
