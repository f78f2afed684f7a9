// Stand-in for the Mintegral SDK's init listener (an ad service that is not served here).
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String message);
}
