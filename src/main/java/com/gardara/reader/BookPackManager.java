/*
 * Tracks a catalog of downloadable content packs, reports each pack's state to a WebView page, and
 * downloads, unpacks, version-checks and deletes packs in app-private storage. The catalog comes
 * from saved preferences or a built-in default, and is replaced whenever the `/api/app/books`
 * endpoint answers. Shared maps of running ids, progress and error text feed `snapshot()`, which
 * `push()` sends to the page. A download first re-fetches the catalog to get its URL, then streams
 * a resumable `.zip.part` on a two-thread pool. It then renames the file, unpacks it under
 * `www/books` and records the installed version. Callers obtain the single instance through
 * `get()`, `attach()` a WebView to receive updates, and may call `migrateIfUpgraded()` and
 * `refreshCatalog()` at startup.
 */
package com.gardara.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按需下载内容包（大文件仅首次使用时下载）。
 *
 * 更新策略：
 * - 若一本书在 APK 内已打包（assets/www/books/<dir>），服务端 ver 升高时清掉本地副本，不下载。
 * - 若 APK 内未打包，按版本号：本地已装且服务端 ver > 已装 ver 才重下；否则用本地缓存。
 *
 * 存储：
 * - 内置内容走 APK assets。
 * - 按需下载的文件存 app 私有目录 {files}/www/books/。
 * - 下载时先写私有 .zip.part，完成后改名为 .zip，解压到 books 后删 zip。
 * - 断点续传：Range 请求（HTTP 206）+ RandomAccessFile 续写 .zip.part。
 */
public final class BookPackManager {
    private static final String PREF = "book_packs";
    private static final String KEY_CATALOG = "catalog_json";
    /**
     * Holds the last resource version seen by `migrateIfUpgraded`; 0 means none was ever stored.
     */
    private static final String KEY_RES_V = "cache_res_v";  // 内置资源版本：升级后清旧下载缓存

    // 默认目录（本地无已保存清单时的兜底）。
    private static final String DEFAULT_CATALOG =
            "[{\"id\":\"g3a\",\"name\":\"三年级上册\",\"dir\":\"三年级上册\",\"url\":\"\",\"size_mb\":44.8,\"ver\":1},"
            + "{\"id\":\"g3b\",\"name\":\"三年级下册\",\"dir\":\"三年级下册\",\"url\":\"\",\"size_mb\":44.3,\"ver\":1},"
            + "{\"id\":\"g4a\",\"name\":\"四年级上册\",\"dir\":\"四年级上册\",\"url\":\"\",\"size_mb\":34.7,\"ver\":1},"
            + "{\"id\":\"g4b\",\"name\":\"四年级下册\",\"dir\":\"四年级下册\",\"url\":\"\",\"size_mb\":54.2,\"ver\":1},"
            + "{\"id\":\"g5a\",\"name\":\"五年级上册\",\"dir\":\"五年级上册\",\"url\":\"\",\"size_mb\":55.5,\"ver\":1},"
            + "{\"id\":\"g5b\",\"name\":\"五年级下册\",\"dir\":\"五年级下册\",\"url\":\"\",\"size_mb\":74.6,\"ver\":1},"
            + "{\"id\":\"g6a\",\"name\":\"六年级上册\",\"dir\":\"六年级上册\",\"url\":\"\",\"size_mb\":69.8,\"ver\":1},"
            + "{\"id\":\"g6b\",\"name\":\"六年级下册\",\"dir\":\"六年级下册\",\"url\":\"\",\"size_mb\":74.8,\"ver\":1},"
            + "{\"id\":\"wys3a\",\"name\":\"外研社三年级上册\",\"dir\":\"外研社三年级上册\",\"url\":\"\",\"size_mb\":45.9,\"ver\":1},"
            + "{\"id\":\"wys3b\",\"name\":\"外研社三年级下册\",\"dir\":\"外研社三年级下册\",\"url\":\"\",\"size_mb\":24.9,\"ver\":1},"
            + "{\"id\":\"wys4a\",\"name\":\"外研社四年级上册\",\"dir\":\"外研社四年级上册\",\"url\":\"\",\"size_mb\":45.0,\"ver\":1},"
            + "{\"id\":\"wys4b\",\"name\":\"外研社四年级下册\",\"dir\":\"外研社四年级下册\",\"url\":\"\",\"size_mb\":55.0,\"ver\":1},"
            + "{\"id\":\"wys5a\",\"name\":\"外研社五年级上册\",\"dir\":\"外研社五年级上册\",\"url\":\"\",\"size_mb\":75.0,\"ver\":1},"
            + "{\"id\":\"wys5b\",\"name\":\"外研社五年级下册\",\"dir\":\"外研社五年级下册\",\"url\":\"\",\"size_mb\":78.0,\"ver\":1},"
            + "{\"id\":\"wys6a\",\"name\":\"外研社六年级上册\",\"dir\":\"外研社六年级上册\",\"url\":\"\",\"size_mb\":70.0,\"ver\":1}]";

    /**
     * Pack states returned by `state()` and sent to the page as the `state` field of each snapshot
     * entry.
     */
    public static final int ST_NONE = 0;
    public static final int ST_DOWNLOADING = 1;
    public static final int ST_INSTALLED = 2;
    /**
     * `kind` values for catalog items. A `sent` item lives in the `assets/audio/sentences`
     * subfolder of its book directory, and is never treated as bundled in the APK.
     */
    public static final String KIND_BOOK = "book";
    public static final String KIND_SENT = "sent";

    /**
     * Volatile so the double-checked locking in `get()` publishes a fully built instance.
     */
    private static volatile BookPackManager instance;

    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads, so at most two downloads transfer at once and further ones wait in the
     * queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Per-id download percent. It is capped at 99 while bytes arrive, set to 100 once the stream
     * ends, and removed when the task finishes.
     */
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();
    /**
     * Ids with a download in flight, from the space check in `download()` until the worker's
     * `finally`. It blocks duplicate starts and makes `state()` report `ST_DOWNLOADING`.
     */
    private final Set<String> running = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Last error text per id, shown in the snapshot; it is cleared when a new download starts or
     * one succeeds.
     */
    private final Map<String, String> errors = new ConcurrentHashMap<>();

    private volatile JSONArray catalog = new JSONArray();
    private volatile WebView web;

    private BookPackManager(Context ctx) {
        // Keeps the application context so that the singleton does not hold an Activity.
        app = ctx.getApplicationContext();
        JSONArray saved = loadCatalog();
        if (saved.length() == 0) {
            // If the built-in default fails to parse, the catalog stays empty.
            try { saved = new JSONArray(DEFAULT_CATALOG); } catch (Exception ignore) { }
        }
        catalog = saved;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static BookPackManager get(Context ctx) {
        if (instance == null) {
            synchronized (BookPackManager.class) {
                if (instance == null) instance = new BookPackManager(ctx);
            }
        }
        return instance;
    }

    // 资源版本变化时（非首次安装）清掉本地解压副本和下载残片。
    public void migrateIfUpgraded(int curVer) {
        SharedPreferences sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int prev = sp.getInt(KEY_RES_V, 0);
        // Same version as stored: nothing to do. Otherwise the new version is stored before any
        // cleanup, so cleanup runs at most once per change.
        if (prev == curVer) return;
        sp.edit().putInt(KEY_RES_V, curVer).apply();
        // Example: stored 0 and current 5 only records 5; stored 4 and current 5 also wipes
        // unpacked packs and partial downloads.
        if (prev == 0) return;   // 首次安装：无旧缓存，无需清理
        try {
            deleteRecursive(localRoot());   // 清本地解压的书包
            deleteRecursive(packDir());     // 清下载残片
        } catch (Exception ignore) { }
    }

    public void attach(WebView wv) { this.web = wv; }
    public void detach() { this.web = null; }

    /** 联网拉取最新书包清单，落盘并推送前端。 */
    public void refreshCatalog() {
        // Failed or malformed responses are ignored, so the saved or default catalog stays in use.
        Api.post("/api/app/books", authBody(), res -> {
            if (!res.ok || res.data == null) return;
            JSONArray items = res.data.optJSONArray("items");
            if (items == null) return;
            catalog = items;
            sp().edit().putString(KEY_CATALOG, items.toString()).apply();
            // The page is refreshed before the version check, so it first sees states based on the
            // old local files.
            push();
            checkPackVersions(items);   // 书包更新：服务端 ver > 已装 ver -> 清旧/重下
        });
    }

    // 记录各书包已装版本（installed_ver_<id>），联网拿到清单后与服务端 ver 比对。
    private String verKey(String id) { return "installed_ver_" + id; }
    /**
     * Compares each item's server `ver` with the stored installed version, which defaults to 1
     * when none is stored.
     */
    private void checkPackVersions(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String id = it.optString("id");
            String dir = it.optString("dir");
            int sv = it.optInt("ver", 1);                       // 服务端最新 ver
            String kind = it.optString("kind", KIND_BOOK);      // book/sent
            // APK 内置（assets 有）：ver 升高时不下载，只清掉本地副本；同版本不动；总是记录当前 ver。
            if (!KIND_SENT.equals(kind) && inAssets(dir)) {
                File localDir = new File(localRoot(), dir);
                int iv = sp().getInt(verKey(id), 1);
                if (localDir.isDirectory()) {
                    // Example: stored 1 and server 2 deletes the downloaded copy so the bundled
                    // assets are used; server 1 leaves it alone.
                    if (sv > iv) deleteRecursive(localDir);  // 清旧的本地副本
                }
                sp().edit().putInt(verKey(id), sv).apply();
                continue;
            }
            // 按需下载（APK 未打包）：本地已装且服务端 ver 更高 -> 重下
            File localDir = localDirFor(dir, kind);
            // Packs never downloaded are skipped, so no version is recorded for them until a
            // download finishes.
            if (!localDir.isDirectory()) continue;
            int iv = sp().getInt(verKey(id), 1);
            // The new version is not stored here; `startDownload` stores it from the catalog once
            // unpacking succeeds. If the re-download fails, the pack stays deleted.
            if (sv > iv) { deleteRecursive(localDir); download(id); }  // 清旧 + 自动重下
            else          sp().edit().putInt(verKey(id), sv).apply();
        }
    }

    private JSONObject authBody() {
        JSONObject o = new JSONObject();
        // If the token lookup throws, the request goes out with an empty body.
        try { o.put("device_token", new LicenseStore(app).deviceToken()); } catch (Exception ignore) { }
        return o;
    }

    /**
     * Linear search by `id` in a given array, used on fresh server items before `catalog` is
     * consulted.
     */
    private static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && id.equals(it.optString("id"))) return it;
        }
        return null;
    }

    private JSONArray loadCatalog() {
        String raw = sp().getString(KEY_CATALOG, "");
        // Missing or unparsable saved JSON yields an empty array, which the constructor replaces
        // with the default.
        if (raw.isEmpty()) return new JSONArray();
        try { return new JSONArray(raw); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Same search as `find`, but over the current `catalog` field.
     */
    private JSONObject item(String id) {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject it = catalog.optJSONObject(i);
            if (it != null && id.equals(it.optString("id"))) return it;
        }
        return null;
    }

    /** 按需下载包落地的本地根目录 {files}/www/books/。 */
    private File localRoot() { return new File(app.getFilesDir(), "www/books"); }

    private File packDir() {
        File d = new File(app.getFilesDir(), "packs");
        // Created on every call, so the `.part` and `.zip` paths built from it always have a
        // parent directory.
        d.mkdirs();
        return d;
    }

    /** APK 内是否打包了该书（assets/www/books/<dir> 非空）。 */
    private boolean inAssets(String dir) {
        if (dir == null || dir.isEmpty()) return false;
        try {
            // Any non-empty listing counts as bundled. A lookup failure counts as not bundled.
            String[] a = app.getAssets().list("www/books/" + dir);
            return a != null && a.length > 0;
        } catch (Exception e) { return false; }
    }

    private File localDirFor(String dir, String kind) {
        File bookDir = new File(localRoot(), dir);
        return KIND_SENT.equals(kind) ? new File(bookDir, "assets/audio/sentences") : bookDir;
    }

    /** 已装：APK 内置(assets 有) 视同已装；否则 本地有非空目录。 */
    private boolean installed(String dir, String kind) {
        if (!KIND_SENT.equals(kind) && inAssets(dir)) return true;
        File d = localDirFor(dir, kind);
        // An empty directory counts as not installed, so a failed unpack that wrote nothing shows
        // as downloadable again.
        return d.isDirectory() && d.list() != null && d.list().length > 0;
    }

    public int state(String id) {
        JSONObject it = item(id);
        // Unknown ids report installed so the page offers no download for them.
        if (it == null) return ST_INSTALLED;          // 目录里没有的包，不当作可下载
        if (running.contains(id)) return ST_DOWNLOADING;
        return installed(it.optString("dir"), it.optString("kind", KIND_BOOK)) ? ST_INSTALLED : ST_NONE;
    }

    public String displayName(String id) {
        JSONObject it = item(id);
        if (it == null) return id;
        String n = it.optString("name", "");
        return n.isEmpty() ? id : n;
    }

    public double sizeMb(String id) {
        JSONObject it = item(id);
        return it == null ? 0 : it.optDouble("size_mb", 0);
    }

    /**
     * Builds one entry per catalog item with live state, progress and error. It then adds every
     * subdirectory of the local root whose name matches no catalog `dir`.
     */
    public JSONArray snapshot() {
        JSONArray out = new JSONArray();
        int n = catalog.length();
        Map<String, JSONObject> known = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            JSONObject it = catalog.optJSONObject(i);
            if (it == null) continue;
            String id = it.optString("id");
            known.put(id, it);
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("name", it.optString("name"));
                o.put("dir", it.optString("dir"));
                o.put("kind", it.optString("kind", KIND_BOOK));
                o.put("size_mb", it.optDouble("size_mb", 0));
                o.put("builtin", inAssets(it.optString("dir")));   // APK 内置标记
                o.put("state", state(id));
                // Ids without a progress entry report 0.
                o.put("progress", progress.containsKey(id) ? progress.get(id) : 0);
                String err = errors.get(id);
                if (err != null) o.put("error", err);
            } catch (Exception ignore) { }
            out.put(o);
        }
        // 本地存在但清单未收录的目录也列出（视为已装，不带进度）
        File root = localRoot();
        if (root.isDirectory()) {
            File[] kids = root.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    if (!k.isDirectory()) continue;
                    boolean found = false;
                    for (JSONObject e : known.values()) {
                        if (k.getName().equals(e.optString("dir"))) { found = true; break; }
                    }
                    if (found) continue;
                    JSONObject o = new JSONObject();
                    try {
                        // Uncatalogued folders use the folder name as id, name and dir. `remove()`
                        // falls back to the id as the folder name, so these folders can be
                        // deleted.
                        o.put("id", k.getName()); o.put("name", k.getName()); o.put("dir", k.getName());
                        o.put("size_mb", 0); o.put("builtin", false);
                        o.put("state", ST_INSTALLED); o.put("progress", 0);
                    } catch (Exception ignore) { }
                    out.put(o);
                }
            }
        }
        return out;
    }

    public void push() {
        // The snapshot is taken on the calling thread; only the script evaluation is posted to the
        // main looper. The render call is skipped when the page has not defined
        // `ERBooksUI.render`.
        final String js = "if(window.ERBooksUI&&window.ERBooksUI.render){window.ERBooksUI.render("
                + snapshot().toString() + ")}";
        ui.post(() -> {
            // `web` is read when the posted task runs, so a `detach()` before then drops the
            // update.
            WebView wv = web;
            if (wv != null) { try { wv.evaluateJavascript(js, null); } catch (Exception ignore) { } }
        });
    }

    public void download(String id) {
        JSONObject it = item(id);
        if (it == null) return;
        if (running.contains(id)) return;
        String dir = it.optString("dir", "");
        if (dir.isEmpty()) return;   // 无目录名，不发起下载
        double mb = it.optDouble("size_mb", 0);

        // Requires 1.3 times the listed size plus 20 MB. Example: 44.8 MB gives 58.24 + 20 = 78.24
        // MB, shown to the user as about 78 MB. A size of 0 still requires 20 MB.
        long needed = (long) (mb * 1024 * 1024 * 1.3) + 20L * 1024 * 1024;
        if (needed > 0 && freeBytes() < needed) {
            errors.put(id, "存储空间不足，请先清理出约 " + (int) (needed / (1024 * 1024)) + " MB");
            push();
            return;
        }
        errors.remove(id);
        // Marked running before the network round trip, so repeated taps during the catalog fetch
        // are ignored.
        running.add(id);
        progress.put(id, 0);
        push();

        // 下载前重新拉取清单以取得下载地址
        Api.post("/api/app/books", authBody(), res -> {
            String url = "";
            if (res.ok && res.data != null) {
                JSONArray items = res.data.optJSONArray("items");
                if (items != null) {
                    catalog = items;
                    sp().edit().putString(KEY_CATALOG, items.toString()).apply();
                    JSONObject li = find(items, id);
                    if (li != null) {
                        url = li.optString("url", "");
                    }
                }
            }
            // Any URL not starting with `http` aborts, including an empty URL from the default
            // catalog. The server message is preferred as the error text when present.
            if (!url.startsWith("http")) {
                // 取不到下载地址
                running.remove(id); progress.remove(id);
                errors.put(id, (res.msg != null && !res.msg.isEmpty()) ? res.msg : "无法获取下载地址，请检查网络后重试");
                push();
                return;
            }
            startDownload(id, url, dir, mb);
        });
    }

    private void startDownload(String id, String url, String dir, double mb) {
        pool.execute(() -> {
            File part = new File(packDir(), id + ".zip.part");           // 断点续传：下载中文件
            File dst = new File(packDir(), id + ".zip");
            HttpURLConnection conn = null;
            InputStream in = null;
            RandomAccessFile out = null;
            try {
                // A `.part` left by an earlier failed attempt sets the resume offset; the catch
                // block never deletes it.
                long offset = part.exists() ? part.length() : 0;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = conn.getResponseCode();
                if (code != 200 && code != 206) throw new RuntimeException("HTTP " + code);
                // A 200 means the server sent the whole file, so writing restarts at byte 0.
                if (code == 200) offset = 0;          // 不支持断点，从头开始
                long len = conn.getContentLength();
                // Total is offset plus the remaining length. Example: 10 MB resumed with 30 MB
                // left gives 40 MB, so progress starts at 25%. With no length header, the catalog
                // size is the estimate.
                long total = len > 0 ? offset + len : (long) (mb * 1024 * 1024);
                in = conn.getInputStream();
                out = new RandomAccessFile(part, "rw");
                out.seek(offset);
                byte[] buf = new byte[65536];
                long done = offset;
                int lastPct = -1;
                for (int r; (r = in.read(buf)) > 0; ) {
                    out.write(buf, 0, r);
                    done += r;
                    int pct = total > 0 ? (int) (done * 100 / total) : 0;
                    // Pushes only on a new even percent. This limits how often the WebView is
                    // updated, and odd values are never shown.
                    if (pct != lastPct && pct % 2 == 0) {
                        lastPct = pct;
                        progress.put(id, Math.min(99, pct));
                        push();
                    }
                }
                out.close(); in.close();
                progress.put(id, 100); push();

                if (!part.renameTo(dst)) {               // .part -> .zip
                    // A stale `.zip` from an earlier run can block the rename, so it is deleted
                    // and the rename retried once.
                    dst.delete();
                    if (!part.renameTo(dst)) throw new RuntimeException("无法保存下载文件");
                }
                // 解压到私有 books/，解压后删 zip
                File bdir = localRoot();
                bdir.mkdirs();
                unzip(dst, bdir);
                // The zip is deleted only after a successful unpack. If unpacking throws, the zip
                // stays and the error is recorded.
                dst.delete();

                errors.remove(id);
                // 记录已装版本（取自当前 catalog），供服务端 ver 比对
                JSONObject li = item(id);
                // Uses the `ver` from the catalog as re-fetched when the download started, falling
                // back to 1 if the item is gone.
                sp().edit().putInt(verKey(id), li == null ? 1 : li.optInt("ver", 1)).apply();
            } catch (Exception ex) {
                // Exceptions without a message get a generic failure text.
                errors.put(id, ex.getMessage() == null ? "下载失败" : ex.getMessage());
            } finally {
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                if (conn != null) conn.disconnect();
                // Both success and failure end here: the id leaves `running`, progress is dropped,
                // and the final push lets `state()` recompute from disk.
                running.remove(id);
                progress.remove(id);
                push();
            }
        });
    }

    /** 删除本地已下载的书包。返回是否有删除。 */
    public boolean remove(String id) {
        JSONObject it = item(id);
        // Ids missing from the catalog are treated as a book folder of the same name.
        String dir = it != null ? it.optString("dir") : id;
        String kind = it != null ? it.optString("kind", KIND_BOOK) : KIND_BOOK;
        if (dir.isEmpty()) return false;
        if (!KIND_SENT.equals(kind) && inAssets(dir)) return false;   // APK 内置的不删
        // For a `sent` pack only its sentences subfolder is removed, and the book itself stays.
        File target = KIND_SENT.equals(kind) ? localDirFor(dir, kind) : new File(localRoot(), dir);
        if (!target.exists()) return false;
        deleteRecursive(target);
        // Leftover download files are named by id, so they are cleared even when the folder name
        // differs.
        new File(packDir(), id + ".zip.part").delete();   // 清残留的下载中间产物
        new File(packDir(), id + ".zip").delete();
        push();
        return true;
    }

    /**
     * Depth first, so directories are emptied before their own delete. Failed deletes are not
     * reported.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    private void unzip(File zip, File dstDir) throws Exception {
        // The canonical target path is compared with each entry's canonical path below. Entries
        // that resolve outside the target are skipped, not rejected.
        String canon = dstDir.getCanonicalPath();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dstDir, e.getName());
                String outCanon = out.getCanonicalPath();
                // zip-slip 防护：只允许落在目标目录之内
                if (!outCanon.equals(canon) && !outCanon.startsWith(canon + File.separator)) continue;
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    // Reads the current entry until `getNextEntry` moves on, overwriting any
                    // existing file at that path.
                    for (int r; (r = zin.read(buf)) > 0; ) fos.write(buf, 0, r);
                }
            }
        }
    }

    private long freeBytes() {
        try {
            return new StatFs(app.getFilesDir().getPath()).getAvailableBytes();
        } catch (Exception e) {
            // If free space cannot be read, the space check in `download()` always passes.
            return Long.MAX_VALUE;
        }
    }

    private SharedPreferences sp() {
        return app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
