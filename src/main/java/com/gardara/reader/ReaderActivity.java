/*
 * Runs the reader inside a single WebView. The WebView loads a local HTML bundle, served from
 * assets through WebViewAssetLoader on an https host. JavaScript bridges give the page access to
 * native audio, book packs and recording. Page navigation drives the native side: each start and
 * finish runs syncChrome, which shows or hides the account button and stops audio when leaving a
 * book page, and each finish also injects the audio-control script, the book's Chinese translation
 * JSON and sent-layer.js, then pushes the downloaded book list. Licence checks run on every
 * onResume and on each banner tap through verifyLicence, which may call silentSync against the
 * server or hand off to RenewActivity.
 */
package com.gardara.reader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity {
    private WebView web;
    private Button btnAccount;
    private TextView tvNotice;
    /**
     * Remembers whether the previous URL was inside /books/, so syncChrome reacts only to the move
     * from a book page back out, not to every page outside books.
     */
    private boolean wasInBook = false;
    /**
     * Script text is read from assets once and reused; while it is null the read is retried on the
     * next book page, but an empty result is kept and never reread.
     */
    private String audioCtlJs;
    private String sentLayerJs;
    /**
     * Keyed by the decoded book name, such as "三年级下册", with the raw JSON text as value; a file
     * that is missing or empty is never stored, so it is looked up again on every book page
     * finish.
     */
    private final Map<String, String> sentZhCache = new HashMap<>();
    /**
     * Time the last online check was started from verifyLicence; it starts at 0, so the first
     * check always passes the 15-second gate.
     */
    private long lastVerifyMs = 0;
    private RecordBridge recordBridge;
    /**
     * The page's microphone request that is waiting for the system permission dialog; it is
     * non-null only while that dialog is open.
     */
    private PermissionRequest pendingRecordRequest;
    /**
     * Maps book names taken from the URL to translation file names under www/zh/; a book not
     * listed here gets no translation, but sent-layer.js is still injected.
     */
    private static final Map<String, String> ZH_FILE = new HashMap<>();
    static {
        ZH_FILE.put("三年级上册", "g3a"); ZH_FILE.put("三年级下册", "g3b");
        ZH_FILE.put("四年级上册", "g4a"); ZH_FILE.put("四年级下册", "g4b");
        ZH_FILE.put("五年级上册", "g5a"); ZH_FILE.put("五年级下册", "g5b");
        ZH_FILE.put("六年级上册", "g6a"); ZH_FILE.put("六年级下册", "g6b");
        ZH_FILE.put("外研社三年级上册", "w3a"); ZH_FILE.put("外研社三年级下册", "w3b");
        ZH_FILE.put("外研社四年级上册", "w4a"); ZH_FILE.put("外研社四年级下册", "w4b");
        ZH_FILE.put("外研社五年级上册", "w5a"); ZH_FILE.put("外研社五年级下册", "w5b");
        ZH_FILE.put("外研社六年级上册", "w6a");
    }

    /**
     * These launchers are field initializers because registerForActivityResult must be called
     * before the activity is started; the notification result is ignored and the app runs either
     * way.
     */
    private final ActivityResultLauncher<String> askNotify =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {});

    private final ActivityResultLauncher<String> askMic =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // The pending request is taken and cleared before it is answered, so a later page
                // request can open its own dialog; grant or deny errors are swallowed in case the
                // request is no longer live.
                PermissionRequest req = pendingRecordRequest;
                pendingRecordRequest = null;
                if (req == null) return;
                try {
                    if (granted) req.grant(req.getResources());
                    else req.deny();
                } catch (Throwable ignored) {}
            });

    /**
     * A separate launcher for the recording bridge, whose result goes to RecordBridge rather than
     * to a WebView PermissionRequest.
     */
    private final ActivityResultLauncher<String> askMicForRecord =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (recordBridge != null) recordBridge.onPermissionResult(granted);
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_reader);

        // Runs before any view is set up; a failure is ignored so the reader still opens.
        try { BookPackManager.get(this).migrateIfUpgraded(3); } catch (Exception ignored) {}

        web = findViewById(R.id.web);
        btnAccount = findViewById(R.id.btnAccount);
        tvNotice = findViewById(R.id.tvNotice);
        // 顶部横幅可点：点了就地重试联网校验
        tvNotice.setOnClickListener(v -> verifyLicence());
        askNotifyPermissionIfNeeded();

        // 资产走 https 假域
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .setDomain("appassets.androidplatform.net")
                .addPathHandler("/assets/", new HybridAssetsHandler(this))
                .build();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // 允许自动播放
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // 固定原始字号，不随系统大字体漂移
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setBlockNetworkLoads(false);
        // 桥先于 setWebViewClient
        web.addJavascriptInterface(new NativeAudioBridge(this, web), "ERNative");
        // 加密书包桥
        web.addJavascriptInterface(new BookBridge(this), "ERBooks");
        // 录音桥：口语测评
        recordBridge = new RecordBridge(this, web, new RecordBridge.Mic() {
            @Override public boolean granted() {
                return ReaderActivity.this.checkSelfPermission(
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            }
            @Override public void ask() {
                askMicForRecord.launch(Manifest.permission.RECORD_AUDIO);
            }
        });
        web.addJavascriptInterface(recordBridge, "ERRecord");
        AudioPlayService.attach(web);
        // 书包：挂到 WebView 并刷新目录
        {
            BookPackManager bm = BookPackManager.get(this);
            bm.attach(web);
            bm.refreshCatalog();
        }
        // 显式接住 JS 的 alert/confirm/prompt 对话框
        web.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the app owns the dialog, so the JsResult must be
            // settled once: OK confirms, and back or a tap outside cancels.
            @Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(ReaderActivity.this)
                        .setMessage(message).setCancelable(true)
                        .setPositiveButton("知道了", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            }
            // In the page, OK makes confirm() return true, while Cancel or dismissing it returns
            // false.
            @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(ReaderActivity.this)
                        .setMessage(message).setCancelable(true)
                        .setPositiveButton("确定", (d, w) -> result.confirm())
                        .setNegativeButton("取消", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            }
            // OK hands the typed text back to the page's prompt() call, and Cancel makes it return
            // null.
            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                final EditText input = new EditText(ReaderActivity.this);
                if (defaultValue != null) input.setText(defaultValue);
                new AlertDialog.Builder(ReaderActivity.this)
                        .setMessage(message)
                        .setView(input)
                        .setCancelable(true)
                        .setPositiveButton("确定", (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("取消", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            }
            // 页面请求麦克风：已有录音权限直接授予，否则先向系统申请；其他资源一律拒绝
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // Runs on the UI thread, where the askMic callback also reads and clears
                // pendingRecordRequest, so both touch that field from the same thread.
                runOnUiThread(() -> {
                    try {
                        String[] res = request.getResources();
                        boolean mic = false;
                        for (String r : res) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) { mic = true; break; }
                        }
                        // A request that does not include audio capture is denied as a whole.
                        if (!mic) { try { request.deny(); } catch (Throwable ignored) {} return; }
                        if (ReaderActivity.this.checkSelfPermission(
                                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            try { request.grant(request.getResources()); } catch (Throwable ignored) {}
                        } else if (pendingRecordRequest != null) {
                            // The system dialog is still open for an earlier request: that one keeps
                            // waiting for its answer and this one is denied.
                            try { request.deny(); } catch (Throwable ignored) {}
                        } else {
                            // Set before launching so the askMic callback can find it; if the
                            // launch throws, it is cleared and the request is denied, so neither
                            // this page request nor later ones stay blocked.
                            pendingRecordRequest = request;
                            try {
                                askMic.launch(Manifest.permission.RECORD_AUDIO);
                            } catch (Throwable t) {
                                pendingRecordRequest = null;
                                try { request.deny(); } catch (Throwable ignored) {}
                            }
                        }
                    } catch (Throwable t) {
                        try { request.deny(); } catch (Throwable ignored) {}
                    }
                });
            }
            // Returning true marks every page console message as handled.
            @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return true; }
        });

        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setWebViewClient(new WebViewClient() {
            @Nullable @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request passes through the loader first; a null result lets the WebView
                // fetch it normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // syncChrome also runs on finish; the second call does nothing extra, because
                // wasInBook was already updated by this one.
                syncChrome(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                syncChrome(url);
                // Injection waits for page finish so the scripts run against a loaded page, and it
                // repeats on every book page load.
                injectAudioCtl(url);
                injectSentLayer(url);
                // 把本地已下书目推给 JS（页面完成时 JS 已就绪）
                BookPackManager.get(ReaderActivity.this).push();
            }
        });
        // Entry page; the bridges and both clients are already in place before it loads.
        web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");

        btnAccount.setOnClickListener(v ->
                startActivity(new Intent(this, RenewActivity.class)));

        // 系统/手势返回：能后退则后退，否则关闭
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (web.canGoBack()) web.goBack();
                else finish();
            }
        });

    }

    /**
     * Notification permission is only requested at runtime from API 33 (TIRAMISU) on, so older
     * versions return at once.
     */
    private void askNotifyPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        try {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 不暂停 WebView：切后台也要继续放点读音频。
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // Runs on every return to the foreground, including coming back from RenewActivity.
        verifyLicence();
    }

    /** 内页（/books/）隐藏原生 UI，目录显示；离开书页时停掉全部音频 */
    private void syncChrome(String url) {
        // Matches "/books/" anywhere in the URL, so .../www/books/x/p1.html counts as a book page
        // and .../www/index.html does not.
        boolean inBook = url != null && url.contains("/books/");
        if (btnAccount != null) btnAccount.setVisibility(inBook ? View.GONE : View.VISIBLE);
        // Only the book-to-catalogue move stops audio and may show an interstitial; moving from
        // one book page to another does neither.
        if (wasInBook && !inBook) {
            AudioPlayService.stopAll(this);
            // 刚从一本课本退出回到目录 → 尝试插屏
            AdManager.get(this).maybeShowInterstitial(this);
        }
        wasInBook = inBook;
    }

    /** 授权过期/离线提示：显示在顶部横幅，点击可重新校验 */
    private void showNotice(String text) {
        if (tvNotice == null) return;
        tvNotice.setText(text);
        tvNotice.setVisibility(View.VISIBLE);
    }
    private void hideNotice() {
        if (tvNotice != null) tvNotice.setVisibility(View.GONE);
    }

    /** 让页面重新检查授权状态 */
    private void pushLicenceState() {
        // The page's checkLicence is called only if the page defines it, and the JS try/catch
        // keeps a script error from surfacing.
        if (web == null) return;
        try {
            web.evaluateJavascript(
                    "try{window.checkLicence&&window.checkLicence()}catch(e){}", null);
        } catch (Throwable ignored) {}
    }

    /** 在 /books/ 页面注入多音频自动连播控制 */
    private void injectAudioCtl(String url) {
        if (web == null || url == null || !url.contains("/books/")) return;
        if (audioCtlJs == null) audioCtlJs = readAssetText("www/er_audio_ctl.js");
        if (audioCtlJs == null || audioCtlJs.isEmpty()) return;
        try {
            web.evaluateJavascript(audioCtlJs, null);
        } catch (Throwable ignored) {
        }
    }

    /** 在 /books/ 页面注入当前课本的中文译文和 sent-layer.js */
    private void injectSentLayer(String url) {
        if (web == null || url == null || !url.contains("/books/")) return;
        try {
            // The translation is assigned to window.ERSentZh before sent-layer.js runs, so the
            // script can find it; for example "外研社三年级上册" loads www/zh/w3a.json.
            String file = extractBookName(url);  // "三年级下册" or null
            if (file != null && ZH_FILE.containsKey(file) && !sentZhCache.containsKey(file)) {
                String json = readAssetText("www/zh/" + ZH_FILE.get(file) + ".json");
                if (json != null && !json.isEmpty()) sentZhCache.put(file, json);
            }
            if (file != null && sentZhCache.containsKey(file)) {
                web.evaluateJavascript("window.ERSentZh=" + sentZhCache.get(file) + ";", null);
            }
            if (sentLayerJs == null) sentLayerJs = readAssetText("www/sent-layer.js");
            if (sentLayerJs != null && !sentLayerJs.isEmpty()) {
                web.evaluateJavascript(sentLayerJs, null);
            }
        } catch (Throwable ignored) {}
    }

    /** 从 URL 提取课本名 "三年级下册"（/books/ 后的第一段路径） */
    private static String extractBookName(String url) {
        try {
            // Worked example: for ".../books/%E4%B8%89.../p1.html", s moves 7 characters past
            // "/books/", e is the next slash, and the segment between them is URL-decoded; with no
            // slash after it, or "/books//", the result is null.
            int s = url.indexOf("/books/");
            if (s < 0) return null;
            s += 7;
            int e = url.indexOf('/', s);
            if (e < 0 || e == s) return null;
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(url.substring(s, e), "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }
    private String readAssetText(String path) {
        // Reads the whole asset as UTF-8 text; a missing file or a read error gives null.
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 授权校验：有效则按需静默同步；可恢复则联网校验或提示离线；否则回到续费 */
    private void verifyLicence() {
        LicenseStore store = new LicenseStore(this);

        // There are three outcomes: a valid licence clears the banner, a recoverable one checks
        // online or shows an offline notice, and anything else goes to renewal.
        if (store.isValid()) {       // 当前已授权可读
            hideNotice();
            // 需要同步且有网 → 静默向服务器更新一次
            if (store.needSync() && NetworkUtil.isOnline(this)) silentSync(store, false);
            return;
        }

        // 过期/未授权：
        if (store.recoverable()) {
            if (NetworkUtil.isOnline(this)) {
                // 有网：向服务器拉最新授权
                long now = System.currentTimeMillis();
                // Example: taps at 0 s and 10 s start one server call, and a tap at 16 s starts
                // another. This gate applies only here, not to the needSync call above.
                if (now - lastVerifyMs > 15_000) {       // 15 秒去抖，避免连点轰炸
                    lastVerifyMs = now;
                    showNotice("正在联网校验授权…");
                    silentSync(store, true);
                }
            } else {
                // 离线：提示联网校验
                int ago = store.offlineDays();
                // A day count of 0 or less shows generic wording instead of a number.
                String when = ago > 0 ? ("已离线 " + ago + " 天") : "离线时间较久";
                showNotice(when + "：联网校验一次即可继续点读。"
                        + "会员权益保留至 " + fmtDate(store.effectiveExpireMillis())
                        + "，联网后自动恢复。");
            }
        } else {
            // 不可恢复 → 回到续费
            kickToRenew();
        }
    }

    /** 后台向服务器同步授权。interactive=true 时恢复后弹 Toast */
    private void silentSync(LicenseStore store, boolean interactive) {
        JSONObject body = new JSONObject();
        // If the token cannot be added, the request is sent with an empty body.
        try { body.put("device_token", store.deviceToken()); } catch (Exception ignored) {}
        Api.post("/api/app/sync", body, r -> {
            // The reply can arrive after the activity has closed; nothing is shown then.
            if (isFinishing() || isDestroyed()) return;
            if (r.ok) {
                // The server data is saved first, and isValid is checked again against the saved
                // state.
                store.saveFromServer(r.data);
                if (store.isValid()) {
                    hideNotice();
                    pushLicenceState();
                    if (interactive) Toast.makeText(this, "授权已恢复，可以继续点读", Toast.LENGTH_SHORT).show();
                } else {
                    // 服务器仍判无效：仍可读则留在目录提示重试，否则回到续费
                    if (r.data != null && r.data.optBoolean("can_read", false)) {
                        showNotice("授权校验未通过，点这里可重试");
                    } else {
                        kickToRenew();
                    }
                }
            } else if (r.authFail()) {
                // 授权被明确拒绝 → 续费
                kickToRenew();
            } else if (store.recoverable()) {
                // 网络异常不打断点读：只提示可重试
                showNotice("网络异常，未能校验授权。点这里可重试，联网后会自动恢复点读。");
            }
        });
    }

    private void kickToRenew() {
        // The stored licence and audio are cleared before RenewActivity opens, and finish() keeps
        // this reader from staying open underneath it.
        new LicenseStore(this).logout();   // 清空授权
        AudioPlayService.stopAll(this);
        startActivity(new Intent(this, RenewActivity.class));
        finish();
    }

    /** yyyy-MM-dd 文本 — 给离线提示显示「权益保留至」用 */
    static String fmtDate(long millis) {
        // A value of 0 or less shows a dash instead of a date.
        if (millis <= 0) return "—";
        // A new formatter is made on each call, using the device time zone; for example
        // 1700000000000 shows as 2023-11-14 in China time.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(new Date(millis));
    }

    @Override
    protected void onDestroy() {
        // Audio stops and the book manager detaches before the WebView is destroyed and the
        // reference cleared, so neither holds a dead view.
        AudioPlayService.stopAll(this);   // 销毁时停止全部音频
        BookPackManager.get(this).detach();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
