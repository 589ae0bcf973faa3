/*
 * Lets the catalog page's JavaScript download and remove book packs, handing each id straight to
 * the shared BookPackManager.
 */
package com.gardara.reader;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** 页面的 ERBooks：把目录页的下载、删除交给 BookPackManager。 */
public final class BookBridge {
    private final BookPackManager packs;

    public BookBridge(Context ctx) {
        packs = BookPackManager.get(ctx);
    }

    @JavascriptInterface
    public void download(String id) {
        packs.download(id);
    }

    @JavascriptInterface
    public boolean remove(String id) {
        return packs.remove(id);
    }
}
