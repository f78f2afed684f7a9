// Stand-in for the Pangle SDK's init configuration (the Pangle SDK is an ad service that is not
// served here): the Builder setters that AppOpenAdWorker_Pangle calls, kept as plain values.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    final String appId;
    final boolean debugLog;

    private PAGConfig(Builder builder) {
        appId = builder.appId;
        debugLog = builder.debugLog;
    }

    public static final class Builder {
        private String appId;
        private boolean debugLog;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appIcon(int appIcon) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
