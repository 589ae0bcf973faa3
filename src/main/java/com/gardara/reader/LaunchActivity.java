/*
 * Startup screen that loads the ad settings, shows the splash ad, runs the automatic update check
 * and then opens the login, reader or renewal screen. With a cached server config the splash shows
 * at once and the refresh runs in the background. Without one, a worker thread waits up to 1.5 s
 * for the server, then returns to the UI thread. route runs only as the update checker's callback
 * and finishes this activity.
 */
package com.gardara.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/** 启动页：广告配置 → 开屏广告 → 自动检查更新 → 按账号和授权分流。 */
public class LaunchActivity extends AppCompatActivity {
    /** 没有缓存时等服务器广告配置的上限。 */
    private static final int AD_CONFIG_WAIT_MS = 1500;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_launch, null);
        setContentView(root);

        AdConfig.load(this);
        if (AdConfig.hasServerCache(this)) {
            // 有缓存：先用缓存，后台刷新留给下次
            AdConfig.refreshAsync(this);
            showSplash(root);
        } else {
            // 首次：在后台线程里等服务器配置（最多 AD_CONFIG_WAIT_MS），再决定开屏
            new Thread(() -> {
                AdConfig.refreshBlocking(this, AD_CONFIG_WAIT_MS);
                // showSplash works with views, so it goes back to the UI thread after the blocking
                // wait.
                runOnUiThread(() -> showSplash(root));
            }).start();
        }
    }

    private void showSplash(ViewGroup root) {
        AdManager.get(this).showSplashAd(this, root, () -> UpdateChecker.check(this, this::route));
    }

    /** 没账号 → 登录；授权有效或可恢复 → 阅读；否则 → 续费。 */
    private void route() {
        LicenseStore store = new LicenseStore(this);
        Class<?> next;
        if (!store.hasAccount()) next = LoginActivity.class;
        else if (store.isValid() || store.recoverable()) next = ReaderActivity.class;
        else next = RenewActivity.class;
        startActivity(new Intent(this, next));
        // Finishing means back does not return to the startup screen.
        finish();
    }
}
