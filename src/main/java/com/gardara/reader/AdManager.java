/*
 * Decides whether ads may be shown, starts the ad SDK on demand, and shows a splash ad, a
 * count-throttled full-screen "interstitial" ad and a rewarded video, treating every failure as
 * "no ad". Each show method first checks shouldShowAds (ads enabled in AdConfig and no unexpired
 * membership in LicenseStore), then calls initIfNeeded and continues only if sdkInited is already
 * true. sdkInited is set only in the asynchronous start callback, so a show call proceeds only
 * once that success callback has run. The singleton instance, sdkInited and interstitialCount are
 * the state shared across calls.
 */
package com.gardara.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 穿山甲（Pangle）广告管理器 · 单例。
 *
 * 三个入口：
 *   1) showSplashAd   —— 开屏广告（先 SDK 初始化 → 拉广告 → 展示，失败即放行）
 *   2) maybeShowInterstitial —— 按计数节流的插屏广告
 *   3) showRewardVideo —— 激励视频（看完回调 onReward）
 *
 * 原则：广告相关任何异常（SDK 未配 / 广告位未配置 / 拉取失败 / 渲染失败）都直接放行或回调失败。
 */
public class AdManager {

    private static final String TAG = "AdManager";
    /**
     * volatile is required for the double-checked locking in get, so no thread sees a half-built
     * instance.
     */
    private static volatile AdManager instance;

    /**
     * The application context is kept so the long-lived singleton never holds an Activity.
     */
    private final Context appContext;
    /**
     * volatile because it is written from the SDK's start callback and read by the show methods on
     * the caller's thread.
     */
    private volatile boolean sdkInited = false;
    /**
     * Plain int with no synchronization, incremented and reset only in maybeShowInterstitial.
     */
    private int interstitialCount = 0;

    private AdManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first call's ctx is used; later calls return the existing instance and ignore the
     * argument.
     */
    public static AdManager get(Context ctx) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) instance = new AdManager(ctx);
            }
        }
        return instance;
    }

    /**
     * 是否应展示广告：
     *   1) AdConfig.enabled() 为真
     *   2) 会员未过期时不展示
     */
    public boolean shouldShowAds() {
        if (!AdConfig.enabled()) return false;
        // A new LicenseStore is built on each call, so a membership bought or expired since the
        // last call takes effect immediately.
        LicenseStore ls = new LicenseStore(appContext);
        if (ls.memberNotExpired()) return false;
        return true;
    }

    /**
     * 初始化穿山甲 SDK；init 成功后异步 start，start 成功回调里才置 sdkInited。
     */
    public void initIfNeeded() {
        // Until start's success callback has run, every call repeats init and start, because only
        // that callback sets the flag.
        if (sdkInited) return;
        if (!shouldShowAds()) {
            Log.d(TAG, "跳过广告 SDK 初始化（会员用户或广告位未配置）");
            return;
        }
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(AdConfig.appId())
                .appName("英语点读")
                .useMediation(true)
                .allowShowNotify(true)
                .supportMultiProcess(false)
                .debug(false)
                .build();
        boolean initOk = TTAdSdk.init(appContext, config);
        // A false init leaves sdkInited false, so the next show call tries the whole
        // initialization again.
        if (!initOk) {
            Log.w(TAG, "穿山甲 SDK init() 返回 false，放弃初始化");
            return;
        }
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override public void success() {
                sdkInited = true;
                Log.d(TAG, "穿山甲 SDK 初始化成功");
            }
            // Failure only logs; sdkInited stays false and the next call retries.
            @Override public void fail(int code, String msg) {
                Log.w(TAG, "穿山甲 SDK 初始化失败: " + code + " " + msg);
            }
        });
    }

    // ----------------------- 开屏广告 -----------------------

    /** 错误描述，err 为 null 时返回 "null"。 */
    private static String errText(CSJAdError err) {
        if (err == null) return "null";
        return err.getCode() + " " + err.getMsg();
    }

    /**
     * 开屏广告：关闭或失败后回调 onAdShown（只回调一次）。
     *
     *   - onSplashAdClose + onSplashLoadFail + onSplashRenderFail 统一走 once
     *   - adContainer 为空 → 直接放行
     */
    public void showSplashAd(Activity activity, ViewGroup adContainer, Runnable onAdShown) {
        // once guarantees onAdShown runs at most one time, whichever of close, load failure,
        // render failure, null ad or null container fires first; for example a render failure
        // followed by a close runs it only for the failure.
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable once = () -> { if (done.compareAndSet(false, true)) onAdShown.run(); };

        if (!shouldShowAds()) { once.run(); return; }

        initIfNeeded();
        // With the SDK not ready yet, the caller is released at once instead of waiting for
        // initialization.
        if (!sdkInited) { once.run(); return; }

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(AdConfig.splashId())
                .setImageAcceptedSize(1080, 1920)
                .build();

        adNative.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
            @Override public void onSplashLoadSuccess(CSJSplashAd ad) {
                if (ad == null) { once.run(); return; }
                // The listener is attached before the container check, so a later close is
                // harmless: once has already fired.
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override public void onSplashAdShow(CSJSplashAd a) {
                        Log.d(TAG, "开屏广告展示");
                    }
                    @Override public void onSplashAdClick(CSJSplashAd a) { }
                    @Override public void onSplashAdClose(CSJSplashAd a, int closeType) { once.run(); }
                });
                // With no container the ad is loaded but never shown, and the caller is released.
                if (adContainer == null) { once.run(); return; }
                // Existing children are cleared so the splash view is the only content of the
                // container.
                adContainer.removeAllViews();
                ad.showSplashView(adContainer);
            }
            @Override public void onSplashLoadFail(CSJAdError err) {
                Log.w(TAG, "开屏广告加载失败: " + errText(err));
                once.run();
            }
            @Override public void onSplashRenderFail(CSJSplashAd ad, CSJAdError err) {
                Log.w(TAG, "开屏广告渲染失败: " + errText(err));
                once.run();
            }
            @Override public void onSplashRenderSuccess(CSJSplashAd ad) { }
        }, 3500);
    }

    // ----------------------- 插屏广告 -----------------------

    /** 每调用 N 次弹一次插屏（N 取 AdConfig.interstitialInterval()）。 */
    public void maybeShowInterstitial(Activity activity) {
        // Members and disabled-ad builds do not advance the counter.
        if (!shouldShowAds()) return;
        // With an interval of 3, calls 1 and 2 return here and call 3 resets the counter and tries
        // to load; an interval of 1 or less tries on every call.
        interstitialCount++;
        if (interstitialCount < AdConfig.interstitialInterval()) return;
        // The counter is reset before the SDK check, so if the SDK is not ready this turn is spent
        // and the next ad needs another full interval.
        interstitialCount = 0;

        initIfNeeded();
        if (!sdkInited) return;

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(AdConfig.interstitialId())
                .build();
        adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
            @Override public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // A null ad is dropped silently; this method gives its caller no result either
                // way.
                if (ad == null) return;
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override public void onAdShow()        { Log.d(TAG, "插屏广告展示"); }
                    @Override public void onSkippedVideo()  { }
                    @Override public void onVideoComplete() { }
                    @Override public void onAdVideoBarClick(){}
                    @Override public void onAdClose(){}
                });
                // The ad is shown as soon as it loads, on the activity passed to this call.
                ad.showFullScreenVideoAd(activity);
            }
            @Override public void onError(int code, String msg) {
                Log.w(TAG, "插屏广告加载失败: " + code + " " + msg);
            }
            @Override public void onFullScreenVideoCached(TTFullScreenVideoAd ad) { }
            @Override public void onFullScreenVideoCached() { }
        });
    }

    // ----------------------- 激励视频 -----------------------

    public interface RewardCallback {
        /** 奖励验证通过 */
        void onReward();
        /** 广告未展示 / 没加载出来 / 播放出错 / 未验证就关闭 / 奖励验证未通过 */
        void onFail(String msg);
    }

    /**
     * cb must be non-null; every early exit calls onFail exactly once, and after loading the
     * rewarded flag lets only the first outcome through.
     */
    public void showRewardVideo(Activity activity, RewardCallback cb) {
        if (!shouldShowAds()) {
            cb.onFail("会员用户无需看广告");
            return;
        }
        initIfNeeded();
        if (!sdkInited) { cb.onFail("广告 SDK 未初始化"); return; }

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(AdConfig.rewardId())
                .build();
        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                if (ad == null) { cb.onFail("广告暂不可用"); return; }
                // rewarded means "result already delivered", not "reward granted": the first of
                // video error, reward verification or close wins; for example verification true
                // followed by close yields only onReward.
                AtomicBoolean rewarded = new AtomicBoolean(false);
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override public void onAdShow()  { Log.d(TAG, "激励视频展示"); }
                    @Override public void onVideoComplete() { Log.d(TAG, "激励视频播放完成"); }
                    @Override public void onVideoError()    {
                        Log.w(TAG, "激励视频播放出错");
                        if (rewarded.compareAndSet(false, true)) cb.onFail("广告播放出错，请稍后再试");
                    }
                    @Override public void onRewardArrived(boolean isVerify, int rewardType, Bundle extras) {
                        // Only logged; the reward decision is made in onRewardVerify.
                        Log.d(TAG, "激励视频 onRewardArrived valid=" + isVerify + " type=" + rewardType);
                    }
                    @Override public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errCode, String errMsg) {
                        if (rewardVerify) {
                            if (rewarded.compareAndSet(false, true)) cb.onReward();
                        } else {
                            // 验证未通过，按失败处理
                            if (rewarded.compareAndSet(false, true)) cb.onFail("未完成观看，未获得奖励");
                        }
                    }
                    // 奖励验证前就关闭，按未看完处理
                    @Override public void onAdClose(){ if (rewarded.compareAndSet(false, true)) cb.onFail("未完成观看，未获得奖励"); }
                    @Override public void onAdVideoBarClick(){}
                    @Override public void onSkippedVideo(){}
                });
                ad.showRewardVideoAd(activity);
            }
            @Override public void onError(int code, String msg) {
                Log.w(TAG, "激励视频加载失败: " + code + " " + msg);
                // No guard is needed here because the interaction listener was never attached when
                // loading fails.
                cb.onFail("广告加载失败，请稍后再试");
            }
            @Override public void onRewardVideoCached(TTRewardVideoAd ad) { }
            @Override public void onRewardVideoCached() { }
        });
    }
}
