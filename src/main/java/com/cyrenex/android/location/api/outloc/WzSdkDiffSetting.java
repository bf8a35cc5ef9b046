package com.cyrenex.android.location.api.outloc;

/**
 * Settings of the SDK_DIFF box, carried by WzSdkDiffConfig.
 */
public class WzSdkDiffSetting {
}
