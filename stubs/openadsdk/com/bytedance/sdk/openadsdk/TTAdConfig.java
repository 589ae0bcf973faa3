// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

/** SDK settings; the stand-in needs none of them. */
public final class TTAdConfig {

    public static final class Builder {
        public Builder appId(String id) {
            return this;
        }

        public Builder appName(String name) {
            return this;
        }

        public Builder useMediation(boolean on) {
            return this;
        }

        public Builder allowShowNotify(boolean on) {
            return this;
        }

        public Builder supportMultiProcess(boolean on) {
            return this;
        }

        public Builder debug(boolean on) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
