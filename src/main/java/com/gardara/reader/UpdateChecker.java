/*
 * Asks the server whether a newer build exists, shows an update dialog, and queues the APK
 * download through the system DownloadManager. check and checkManual both go through checkNow,
 * which decides between up-to-date, skipped and show-dialog. showDialog hands the version data to
 * download, which may probe two download lines off the UI thread before startDownload enqueues the
 * file. Non-forced paths end by running onFinish through done, while a forced update keeps
 * re-showing its dialog. Settings live in the same preferences file that UpdateInstallReceiver
 * uses for its download id.
 */
package com.gardara.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 应用内更新:读 /api/app/update 比对版本,有新版就弹框,
 * 点「立即更新」用系统 DownloadManager 下载 APK,下完自动弹安装。
 */
public final class UpdateChecker {
    /**
     * Same preferences file name as UpdateInstallReceiver, so the switch, the skipped version and
     * the download id share one store.
     */
    private static final String PREF = "app_update";
    private static final String KEY_AUTO = "auto_check";
    private static final String KEY_SKIP = "skip_version_code";

    private UpdateChecker() {}

    /** 启动时调用。尊重「自动检查更新」开关;完成(或跳过)后执行 onFinish。 */
    public static void check(Activity act, Runnable onFinish) {
        if (!autoCheckOn(act)) { done(onFinish); return; }
        checkNow(act, false, null, onFinish);
    }

    /** 用户主动点「检查更新」。无论开关如何都检查,且有新版时忽略「跳过此版本」。 */
    public static void checkManual(Activity act, Runnable onFinish) {
        checkNow(act, true, null, onFinish);
    }

    /**
     * The Api callback carries the whole decision, so onFinish runs from there rather than when
     * this method returns. onUpToDate is null for both public callers.
     */
    private static void checkNow(final Activity act, final boolean manual, final Runnable onUpToDate, final Runnable onFinish) {
        Api.get("/api/app/update?edition=pep", r -> {
            if (!r.ok || r.data == null) {
                if (manual) Toast.makeText(act, "检查失败：" + r.msg, Toast.LENGTH_LONG).show();
                done(onFinish);
                return;
            }
            JSONObject d = r.data;
            int remote = d.optInt("version_code", 0);
            // Codes at or below the hard-coded 34 count as current. A reply without version_code
            // gives 0, so it also lands here and never offers an update.
            if (remote <= 34) { // 34:当前客户端版本号,已是最新
                if (manual) {
                    String rn = d.optString("version_name", String.valueOf(remote));
                    new AlertDialog.Builder(act)
                            .setTitle("已是最新版本")
                            .setMessage("当前版本 v1.0.33，服务端最新 v" + rn + "，无需更新。")
                            .setPositiveButton("知道了", null)
                            .show();
                }
                if (onUpToDate != null) onUpToDate.run();
                done(onFinish);
                return;
            }
            boolean force = d.optBoolean("force", false);
            // "Skip this version" only silences automatic, non-forced checks. For example, with 35
            // stored as skipped, an automatic check that sees 35 ends quietly, while 36, a manual
            // check or force=true still shows the dialog.
            if (!manual && !force && remote == skippedCode(act)) { done(onFinish); return; }
            showDialog(act, d, remote, force, onFinish);
        });
    }

    private static void showDialog(final Activity act, final JSONObject d, final int remote, boolean force, final Runnable onFinish) {
        String newName = d.optString("version_name", String.valueOf(remote));
        String log = d.optString("update_log", "");
        double sizeMb = d.optDouble("size_mb", 0);

        StringBuilder msg = new StringBuilder();
        msg.append("当前版本 v1.0.33\n")
           .append("最新版本 v").append(newName);
        // The size is truncated, not rounded: 12.8 is shown as 12 MB.
        if (sizeMb > 0) msg.append("（约 ").append((long) sizeMb).append(" MB）");
        if (!TextUtils.isEmpty(log)) msg.append("\n\n更新内容：\n").append(log);
        if (force) msg.append("\n\n本次为重要更新，更新后才能继续使用。");

        // A one-element array gives the lambdas a flag they can change. The exit button sets it so
        // the dismiss listener does not reopen the dialog after finishAffinity.
        final boolean[] exited = { false };
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle("发现新版本")
                .setMessage(msg.toString())
                .setPositiveButton("立即更新", (dlg, w) -> download(act, d, newName));
        if (force) {
            b.setCancelable(false);
            b.setNegativeButton("退出", (dlg, w) -> { exited[0] = true; act.finishAffinity(); });
        } else {
            b.setNegativeButton("忽略此版本", (dlg, w) -> skipVersion(act, remote));
            b.setNeutralButton("稍后再说", null);
        }
        // Runs after every button, including "update now". A forced dialog therefore rebuilds
        // itself, and onFinish only runs on the non-forced path.
        b.setOnDismissListener(dlg -> {
            if (exited[0]) return;
            // 强制更新点了「立即更新」也不放行：框再弹出，直到装好新版或退出
            if (force) showDialog(act, d, remote, true, onFinish);
            else done(onFinish);
        });
        // If show throws, onFinish still runs so the caller's flow is not left waiting.
        try { b.show(); } catch (Exception e) { done(onFinish); }
    }

    private static void download(Activity act, JSONObject d, String versionName) {
        // On API 26+ without install permission, no download starts. The user is sent to the
        // settings screen and must tap update again, which a forced dialog allows because it
        // reappears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !act.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(act, "请先在设置里允许安装应用，再回来点更新", Toast.LENGTH_LONG).show();
            try {
                act.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        // 线路:Lite 包在有完整 lite 链接时用它,否则用 apk_url;有备用线路时再挑一条可达的
        String firstUrl = d.optString("apk_url", "");
        String mirrorUrl = d.optString("apk_url_mirror", "");
        String liteUrl = d.optString("apk_url_lite", "");
        boolean lite = isLite(act);
        // A Lite build uses apk_url_lite only when it is an absolute http(s) link, otherwise
        // apk_url. A relative lite link is ignored.
        String primary = (lite && liteUrl.startsWith("http")) ? liteUrl : firstUrl;
        String secondary;
        if (lite) {
            secondary = mirrorUrl; // Lite 的备用线路就是它的 mirror
        } else {
            // mirror 为空或与 lite 链接相同时不设备用线路,直接下载
            secondary = (TextUtils.isEmpty(mirrorUrl) || mirrorUrl.equals(liteUrl)) ? "" : mirrorUrl;
        }
        // Relative paths such as "/dl/app.apk" are resolved against Config.webBase(). The
        // secondary line gets no such prefix.
        if (!primary.startsWith("http")) primary = Config.webBase() + primary;
        if (TextUtils.isEmpty(secondary)) {
            startDownload(act, primary, versionName);
            return;
        }
        final String fPrimary = primary, fSecond = secondary;
        // Probing does network I/O, so it runs on a new thread and posts the enqueue back to the
        // UI thread.
        new Thread(() -> {
            String chosen = fPrimary;
            // Switches only when the primary fails and the secondary answers. If both fail, the
            // primary is still used.
            if (!reachable(fPrimary) && reachable(fSecond)) chosen = fSecond;
            final String finalUrl = chosen;
            act.runOnUiThread(() -> startDownload(act, finalUrl, versionName));
        }).start();
    }

    /** 当前包是否为 Lite:assets/www/books/ 为空即是;读取出错按非 Lite 处理。 */
    public static boolean isLite(Context ctx) {
        try {
            String[] f = ctx.getAssets().list("www/books");
            return f == null || f.length == 0;
        } catch (Exception e) { return false; }
    }

    /** 线路可达性:HEAD 失败再试 1 字节 Range GET。在后台线程调用。 */
    private static boolean reachable(String urlStr) {
        // The GET with a one-byte Range covers servers that reject HEAD, without pulling the whole
        // APK.
        return probe(urlStr, "HEAD", null) || probe(urlStr, "GET", "bytes=0-0");
    }

    private static boolean probe(String urlStr, String method, String range) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (range != null) c.setRequestProperty("Range", range);
            // Any other status, such as 403 or 404, or a timeout after 3 s counts as unreachable.
            int code = c.getResponseCode(); // 只认 200/206 为可达(不拉全文)
            return code == 200 || code == 206;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Each call saves the file as a public Download named after the version. It then records the
     * new id through expect, which replaces any earlier id, so only this download triggers the
     * installer.
     */
    private static void startDownload(Activity act, String apkUrl, String versionName) {
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
            req.setTitle("英语点读 v" + versionName);
            req.setDescription("下载完成后会自动提示安装");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "英语点读-v" + versionName + ".apk");
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(act, "下载服务不可用，请到网站手动下载", Toast.LENGTH_LONG).show();
                return;
            }
            long id = dm.enqueue(req);
            UpdateInstallReceiver.expect(act, id);
            Toast.makeText(act, "已在通知栏开始下载，完成后会自动弹出安装", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(act, "开始下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---- 偏好 ----
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    /**
     * Automatic checking is on until setAutoCheck turns it off.
     */
    public static boolean autoCheckOn(Context c) { return sp(c).getBoolean(KEY_AUTO, true); }
    public static void setAutoCheck(Context c, boolean on) { sp(c).edit().putBoolean(KEY_AUTO, on).apply(); }
    /**
     * 0 means nothing is skipped. A remote code of 0 never gets this far because it fails the
     * version test first.
     */
    private static int skippedCode(Context c) { return sp(c).getInt(KEY_SKIP, 0); }
    private static void skipVersion(Context c, int code) { sp(c).edit().putInt(KEY_SKIP, code).apply(); }

    /**
     * A null onFinish is allowed and simply ignored.
     */
    private static void done(Runnable onFinish) { if (onFinish != null) onFinish.run(); }
}
