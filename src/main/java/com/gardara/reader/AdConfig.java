/*
 * Holds ad placement IDs and ad settings fetched from the server, keeping the last accepted JSON
 * reply both in memory and in SharedPreferences. load reads the cached copy. refreshAsync and
 * refreshBlocking each run fetch on a one-thread executor, and fetch replaces the stored object
 * only when the reply parses and carries ok true. Each getter first calls ensure, then reads its
 * field from the server object, filters it through pick and clamps numbers to a range. enabled
 * trusts the server flag once a server config exists, and otherwise falls back to
 * Config.adsConfigured().
 */
package com.gardara.reader;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 广告配置（本地常量 + 服务器下发，服务器优先）。
 * 未配置广告位 ID 时返回空串，enabled() 为 false。
 */
public final class AdConfig {

    private static final String TAG = "AdConfig";
    private static final String PREF = "ad_config";
    private static final String KEY_JSON = "cfg_json";
    /**
     * Applies separately to connecting and to each read, so a whole fetch can take longer than
     * this.
     */
    private static final int FETCH_TIMEOUT_MS = 1200;

    /** 服务器下发的广告配置（最近一次成功拉取/缓存）。 */
    private static volatile JSONObject server = null;
    private static volatile boolean loaded = false;
    private static volatile boolean haveServer = false;
    private static volatile Context appCtx = null;

    private AdConfig() {}

    /** 读取上次缓存的服务器配置。 */
    public static void load(Context ctx) {
        appCtx = ctx.getApplicationContext();
        // Set before the cache is read, so a corrupt cached string makes ensure skip the reload
        // rather than retry it on every getter call.
        loaded = true;
        try {
            String json = appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY_JSON, "");
            if (json != null && !json.isEmpty()) {
                server = new JSONObject(json);
                haveServer = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "读取广告配置缓存失败: " + e.getMessage());
        }
    }

    private static void ensure() {
        // Does nothing until load or a refresh has stored an application context; before that,
        // getters see a null server and return defaults.
        if (!loaded && appCtx != null) load(appCtx);
    }

    /** 是否已有服务器配置可用（内存中或本地缓存）。 */
    public static boolean hasServerCache(Context ctx) {
        if (haveServer) return true;
        try {
            String json = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY_JSON, "");
            // Checks only that a string is stored, without parsing it, so an unparseable cache
            // still counts as present.
            return !json.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** 触发后台拉取最新配置（不阻塞主线程，成功后落盘到 SharedPreferences）。 */
    public static void refreshAsync(Context ctx) {
        final Context app = ctx.getApplicationContext();
        appCtx = app;
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> fetch(app));
        // Shutdown still lets the queued fetch run to completion; it only stops new tasks.
        ex.shutdown(); // 任务跑完后线程随之结束
    }

    /**
     * 同步拉取最新配置（阻塞调用方直到完成或超时），
     * 最多等待 timeoutMs 毫秒。
     */
    public static void refreshBlocking(Context ctx, int timeoutMs) {
        final Context app = ctx.getApplicationContext();
        appCtx = app;
        CountDownLatch latch = new CountDownLatch(1);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try { fetch(app); } finally { latch.countDown(); }
        });
        ex.shutdown();
        // On timeout this returns while fetch keeps running, so its result may arrive after the
        // caller has moved on. The interrupt flag is restored for the caller.
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void fetch(Context app) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Config.webBase() + "/api/app/ads");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(FETCH_TIMEOUT_MS);
            conn.setReadTimeout(FETCH_TIMEOUT_MS);
            int code = conn.getResponseCode();
            // Any non-200 status keeps the previously loaded config unchanged.
            if (code != 200) {
                Log.w(TAG, "拉取广告配置失败: HTTP " + code);
                return;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
            is.close();
            JSONObject obj = new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));
            // Replies without ok set to true are dropped, so a bad reply never overwrites a good
            // cached one.
            if (obj.optBoolean("ok", false)) {
                server = obj;
                haveServer = true;
                app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit().putString(KEY_JSON, obj.toString()).apply();
                Log.d(TAG, "广告配置已更新: enabled=" + obj.optInt("enabled", 0));
            }
        } catch (Exception e) {
            Log.w(TAG, "拉取广告配置异常: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 去空白并排除明显占位值，未配置则返回空串。 */
    private static String pick(String val, String placeholder) {
        String v = val == null ? "" : val.trim();
        if (!v.isEmpty()) return v;
        String p = placeholder == null ? "" : placeholder.trim();
        if (!p.isEmpty() && !p.startsWith("TODO")) return p;
        return "";
    }

    public static String appId() {
        ensure();
        String s = (server == null) ? "" : server.optString("app_id", "");
        return pick(s, "TODO_REPLACE_APP_ID");
    }

    public static String splashId() {
        ensure();
        String s = (server == null) ? "" : server.optString("splash_id", "");
        return pick(s, "TODO_REPLACE_SPLASH_ID");
    }

    public static String interstitialId() {
        ensure();
        String s = (server == null) ? "" : server.optString("interstitial_id", "");
        return pick(s, "TODO_REPLACE_INTERSTITIAL_ID");
    }

    public static String rewardId() {
        ensure();
        String s = (server == null) ? "" : server.optString("reward_id", "");
        return pick(s, "TODO_REPLACE_REWARD_ID");
    }

    /** 是否已填好真实、非占位广告位 ID。 */
    public static boolean configured() {
        ensure();
        return !appId().isEmpty() && !splashId().isEmpty()
                && !interstitialId().isEmpty() && !rewardId().isEmpty();
    }

    /** 是否启用：以服务器配置的 enabled 为主（缺省关闭），且广告位 ID 均已配置。 */
    public static boolean enabled() {
        ensure();
        if (haveServer && server != null) {
            // Example: enabled 1 but no reward_id gives false, because configured() needs all four
            // IDs.
            return server.optInt("enabled", 0) == 1 && configured();
        }
        return Config.adsConfigured();
    }

    /** 插屏广告间隔（服务器下发，默认 3，可 1~50）。 */
    public static int interstitialInterval() {
        ensure();
        int n = (server == null) ? 3 : server.optInt("interstitial_interval", 3);
        // Example: 0 becomes 1, 80 becomes 50, and a missing key gives 3.
        return Math.max(1, Math.min(50, n));
    }

    /** 单次激励广告延长天数（服务器下发，默认 1，可 1~30）。 */
    public static int rewardDays() {
        ensure();
        int n = (server == null) ? 1 : server.optInt("reward_days", 1);
        // Example: -5 becomes 1, 45 becomes 30, and a missing key gives 1.
        return Math.max(1, Math.min(30, n));
    }
}
