/*
 * Robolectric tests of how the ad config, fetched from the server or read from its cache, switches
 * splash and interstitial ads on or off and how its numbers are clamped. cached writes a config
 * into the prefs and reloads it. exitBooks opens a reader, fires page starts that go from a book
 * to the catalog, and counts the interstitial log lines AdManager writes.
 */
package com.gardara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A server config as the last fetch left it in the cache. */
    private static void cached(String json) {
        // commit rather than apply, so the prefs are written before AdConfig.load reads them.
        app().getSharedPreferences("ad_config", Context.MODE_PRIVATE).edit().putString("cfg_json", json).commit();
        AdConfig.load(app());
    }

    /** Opens a book and goes back to the catalog, times over; returns the interstitials shown. */
    private static long exitBooks(int times) {
        // Only created and started; the WebViewClient is driven by hand below.
        ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class).create().start().get();
        WebView web = a.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (int i = 0; i < times; i++) {
            // A book page followed by the catalog page counts as one exit from a book.
            client.onPageStarted(web, ReaderTest.BOOK + "index.html", null);
            client.onPageStarted(web, ReaderTest.WWW + "index.html", null);
        }
        return logs("AdManager", "插屏广告展示");
    }

    @Test
    public void serverConfigShowsAnInterstitialEveryNthExitFromABook() {
        // Fetches from the in-process server, whose config sets the interval to 3.
        AdConfig.refreshBlocking(app(), 5000);
        assertEquals(3, AdConfig.interstitialInterval());
        // Two exits stay under the interval of 3, so none shows; after clearing the log, the third
        // exit shows exactly one.
        assertEquals(0, exitBooks(2));
        ShadowLog.clear();
        assertEquals(1, exitBooks(1));
    }

    @Test
    public void noSplashOrInterstitialWhenTheServerSaysDisabled() {
        cached("{\"ok\":true,\"enabled\":0,\"app_id\":\"a\",\"splash_id\":\"s\",\"interstitial_id\":\"i\","
                + "\"reward_id\":\"r\",\"interstitial_interval\":1}");
        assertFalse(AdConfig.enabled());
        boolean[] went = {false};
        // With ads off, the splash callback runs at once and no splash is logged.
        AdManager.get(app()).showSplashAd(null, new FrameLayout(app()), () -> went[0] = true);
        assertTrue(went[0]);
        assertEquals(0, logs("AdManager", "开屏广告展示"));
        assertEquals(0, exitBooks(2));
    }

    @Test
    public void serverIdsDecideOverLocalPlaceholdersAndNumbersAreClamped() {
        // With no cache and no real local IDs, the defaults apply: ads off, empty app id, interval
        // 3, 1 reward day.
        AdConfig.load(app());
        assertFalse(AdConfig.enabled());
        assertEquals("", AdConfig.appId());
        assertEquals(3, AdConfig.interstitialInterval());
        assertEquals(1, AdConfig.rewardDays());

        cached("{\"ok\":true,\"enabled\":1,\"app_id\":\"a\",\"splash_id\":\"s\",\"interstitial_id\":\"i\","
                + "\"interstitial_interval\":0,\"reward_days\":45}");
        // With reward_id missing, ads stay off even though enabled is 1; interval 0 is raised to 1
        // and 45 days are lowered to 30.
        assertFalse(AdConfig.enabled());
        assertEquals(1, AdConfig.interstitialInterval());
        assertEquals(30, AdConfig.rewardDays());

        cached("{\"ok\":true,\"enabled\":1,\"app_id\":\"a\",\"splash_id\":\"s\",\"interstitial_id\":\"i\","
                + "\"reward_id\":\"r\",\"interstitial_interval\":80,\"reward_days\":\"x\"}");
        // With every id present ads are on; 80 is capped at 50 and a non-numeric reward_days falls
        // back to 1.
        assertTrue(AdConfig.enabled());
        assertEquals(50, AdConfig.interstitialInterval());
        assertEquals(1, AdConfig.rewardDays());
    }
}
