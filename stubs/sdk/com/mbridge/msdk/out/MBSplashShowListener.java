// Stand-in for the Mintegral SDK's splash show listener (an ad service that is not served here).
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
    void onShowSuccessed(MBridgeIds ids);

    void onShowFailed(MBridgeIds ids, String message, int code);

    void onDismiss(MBridgeIds ids);
}
