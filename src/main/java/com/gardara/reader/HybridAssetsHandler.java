/*
 * Answers /assets/ requests for a WebViewAssetLoader, looking first in the app's files directory
 * and then in the APK assets. localFile is also used by the audio player, so both resolve a path
 * the same way. handle adds a MIME type guessed from the file name.
 */
package com.gardara.reader;

import android.content.Context;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * /assets/ 下的请求：先找 app 私有目录 {files}/（下载的书包 www/books/、录音 www/errec/），
 * 没有再读 APK 的 assets；两处都没有返回 null。
 */
public final class HybridAssetsHandler implements WebViewAssetLoader.PathHandler {
    private final Context app;

    public HybridAssetsHandler(Context ctx) {
        app = ctx.getApplicationContext();
    }

    @Nullable @Override
    public WebResourceResponse handle(@NonNull String path) {
        try {
            File f = localFile(app, path);
            // AssetManager.open throws an IOException when the asset is missing, which handle
            // turns into null.
            InputStream in = f != null ? new FileInputStream(f) : app.getAssets().open(path);
            String mime = URLConnection.guessContentTypeFromName(path);
            // Unknown extensions fall back to a generic binary type; no text encoding is given.
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, in);
        } catch (IOException e) {
            return null;
        }
    }

    /** 私有目录里的文件，不存在返回 null。 */
    @Nullable
    static File localFile(Context ctx, String path) {
        // The path is relative to getFilesDir, e.g. a/b.html means {files}/a/b.html; a directory
        // or a missing file gives null.
        File f = new File(ctx.getFilesDir(), path);
        return f.isFile() ? f : null;
    }
}
