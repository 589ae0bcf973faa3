// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry here): only the
// members AdManager calls. Init succeeds, every load delivers an ad, and showing one reports it shown
// and then closed (a reward video verified), so AdManager runs end to end. No network, no real ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * A reward video: showing it reports shown, completed, the reward verified and closed; when the
 * user is to close it early (watchedToEnd false), shown and closed only.
 */
public final class TTRewardVideoAd {
    /** Whether the user watches the video to its end. */
    public static boolean watchedToEnd = true;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onVideoComplete();
        void onVideoError();
        void onRewardArrived(boolean isVerify, int rewardType, Bundle extras);
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errCode, String errMsg);
        void onAdClose();
        void onAdVideoBarClick();
        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    public void showRewardVideoAd(Activity activity) {
        if (listener == null) return;
        listener.onAdShow();
        if (!watchedToEnd) { listener.onAdClose(); return; }
        listener.onVideoComplete();
        listener.onRewardArrived(true, 0, new Bundle());
        listener.onRewardVerify(true, 1, "reward", 0, "");
        listener.onAdClose();
    }
}
