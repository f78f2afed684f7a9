// Stand-in for the Pangle SDK's entry point (an ad service that is not served here): init always
// reports success.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.util.Log;

public final class PAGSdk {

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        if (config.debugLog) {
            Log.d("PAGSdk", "init " + config.appId);
        }
        callback.success();
    }

    public static String getSDKVersion() {
        return "stand-in";
    }
}
