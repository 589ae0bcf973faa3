// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Hands out ad loaders. */
public final class TTAdManager {
    public TTAdNative createAdNative(Context ctx) {
        return new TTAdNative();
    }
}
