/*
 * Bridge that a WebView calls from JavaScript to play book audio through AudioPlayService, to
 * query licence state and to leave the reader. play and playList first check LicenseStore.isValid.
 * When that check fails, they stop all audio and show a notice, either inside the page or as a
 * toast. Stop, toggle, isPlaying and goBack are not licence-gated. The WebView is held weakly, so
 * the bridge does not keep a closed page alive.
 */
package com.gardara.reader;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 书内音频 → 本机原生播放的 JS 桥。
 */
public final class NativeAudioBridge {

    /**
     * Runs inside the page and prefers the page's own window.erOnDenied handler. If that handler
     * is missing or throws, it shows a centred overlay with a fixed message and removes the
     * overlay after 2800 ms.
     */
    private static final String JS_DENY =
            "(function(){if(window.erOnDenied){try{window.erOnDenied();return;}catch(e){}}"
                    + "var d=document.createElement('div');"
                    + "d.textContent='\u4f1a\u5458\u5df2\u5230\u671f\u6216\u79bb\u7ebf\u8d85\u671f\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u65b0\u9a8c\u8bc1\u6388\u6743';"
                    + "d.style.cssText='position:fixed;left:50%;top:40%;transform:translate(-50%,-50%);"
                    + "background:rgba(0,0,0,.84);color:#fff;padding:16px 22px;border-radius:10px;"
                    + "font-size:15px;line-height:1.6;z-index:2147483647;max-width:80%;text-align:center;';"
                    + "if(document.body){document.body.appendChild(d);"
                    + "setTimeout(function(){try{document.body.removeChild(d);}catch(e){}},2800);}})()";

    private final Context ctx;
    private final LicenseStore store;
    /**
     * Weak, so a destroyed WebView is not kept alive; every use must handle get() returning null.
     */
    private final WeakReference<WebView> web;

    public NativeAudioBridge(Context c, WebView w) {
        ctx = c.getApplicationContext();
        store = new LicenseStore(ctx);
        web = new WeakReference<>(w);
    }

    @JavascriptInterface
    public void play(String url) {
        if (!guard()) return;
        AudioPlayService.playOne(ctx, url);
    }

    @JavascriptInterface
    public void playList(String urlsJson, String filesJson) {
        if (!guard()) return;
        List<String> urls = toList(urlsJson);
        List<String> files = toList(filesJson);
        // An empty or unparseable URL list is a no-op. The files list is passed through even if
        // its length differs.
        if (urls.isEmpty()) return;
        AudioPlayService.playList(ctx, urls, files);
    }

    @JavascriptInterface
    public void stop() {
        AudioPlayService.stopAll(ctx);
    }

    /** 切换播放/暂停 */
    @JavascriptInterface
    public void toggle() {
        AudioPlayService.togglePlay(ctx);
    }

    @JavascriptInterface
    public boolean isPlaying() {
        return AudioPlayService.isPlaying();
    }

    /** 退出阅读：先停音频，能后退则后退，否则回首页 */
    @JavascriptInterface
    public void goBack() {
        AudioPlayService.stopAll(ctx);
        WebView w = web.get();
        if (w == null) return;
        // Navigation runs through WebView.post on the WebView's own thread, and any error there is
        // swallowed.
        w.post(() -> {
            try {
                if (w.canGoBack()) w.goBack();
                else w.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
            } catch (Throwable ignore) {}
        });
    }

    @JavascriptInterface
    public boolean licensed() {
        return store.isValid();
    }

    /**
     * 授权状态：ok=授权有效；stale=授权无效但绑号且会籍未到期；expired=已到期。
     */
    @JavascriptInterface
    public String licenceState() {
        if (store.isValid()) return "ok";
        return store.recoverable() ? "stale" : "expired";
    }

    /** 无有效授权不播 */
    private boolean guard() {
        // Every playback entry point passes through this check, so audio cannot start once the
        // licence fails.
        if (store.isValid()) return true;
        deny();
        return false;
    }

    private void deny() {
        AudioPlayService.stopAll(ctx);
        WebView w = web.get();
        // Without a live page, a toast is shown instead of injecting the script.
        if (w == null) {
            try {
                Toast.makeText(ctx, "会员已到期或离线超期，请联网后重新验证授权", Toast.LENGTH_LONG).show();
            } catch (Throwable ignore) {}
            return;
        }
        try {
            w.evaluateJavascript(JS_DENY, null);
        } catch (Throwable ignore) {}
    }

    private static List<String> toList(String json) {
        List<String> out = new ArrayList<>();
        // Null, empty and malformed JSON all give an empty list. Non-string elements become their
        // string form, and null elements become an empty string.
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i, ""));
        } catch (Exception ignore) {}
        return out;
    }
}
