// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

/** Ad loader: every load delivers an ad at once. */
public final class TTAdNative {

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);
        void onSplashLoadFail(CSJAdError err);
        void onSplashRenderFail(CSJSplashAd ad, CSJAdError err);
        void onSplashRenderSuccess(CSJSplashAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
        void onError(int code, String msg);
        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
        void onFullScreenVideoCached();
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onError(int code, String msg);
        void onRewardVideoCached(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }

    public void loadSplashAd(AdSlot slot, CSJSplashAdListener l, int timeoutMs) {
        l.onSplashLoadSuccess(new CSJSplashAd());
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        l.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        l.onRewardVideoAdLoad(new TTRewardVideoAd());
    }
}
