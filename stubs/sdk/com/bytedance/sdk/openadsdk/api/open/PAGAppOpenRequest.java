// Stand-in for the Pangle SDK's app-open request (an ad service that is not served here).
package com.bytedance.sdk.openadsdk.api.open;

public final class PAGAppOpenRequest {
    private int timeout;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
