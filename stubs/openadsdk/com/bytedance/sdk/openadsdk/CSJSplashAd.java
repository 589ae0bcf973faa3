// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;
import android.widget.TextView;

/** A splash ad: shows a plain "广告" label in the container, then reports itself closed. */
public final class CSJSplashAd {
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public void setSplashAdListener(SplashAdListener l) {
        listener = l;
    }

    public void showSplashView(ViewGroup container) {
        TextView label = new TextView(container.getContext());
        label.setText("广告");
        container.addView(label);
        if (listener == null) return;
        listener.onSplashAdShow(this);
        listener.onSplashAdClose(this, 1);
    }
}
