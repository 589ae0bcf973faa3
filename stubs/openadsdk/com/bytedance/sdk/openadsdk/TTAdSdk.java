// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** SDK entry: init and start always succeed. */
public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {}

    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    public static boolean init(Context ctx, TTAdConfig config) {
        return true;
    }

    public static void start(Callback cb) {
        cb.success();
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
