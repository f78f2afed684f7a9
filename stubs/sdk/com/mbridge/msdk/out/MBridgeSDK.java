// Stand-in for the Mintegral SDK object (an ad service that is not served here): init always
// reports success; the privacy settings are taken and not used.
package com.mbridge.msdk.out;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class MBridgeSDK {
    MBridgeSDK() {
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("app_id", appId);
        configuration.put("app_key", appKey);
        return configuration;
    }

    public void setCoppaStatus(Context context, boolean childDirected) {
    }

    public void setConsentStatus(Context context, int consent) {
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        listener.onInitSuccess();
    }
}
