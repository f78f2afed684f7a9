// Stand-in for the Mintegral SDK's splash load listener (an ad service that is not served here).
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int reqType);

    void onLoadFailed(MBridgeIds ids, String message, int code);

    void isSupportZoomOut(MBridgeIds ids, boolean support);
}
