// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

/** Where an ad goes; the stand-in needs none of its settings. */
public final class AdSlot {

    public static final class Builder {
        public Builder setCodeId(String id) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
