package com.gardara.reader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 下载完成 → 弹系统安装界面。
 * 只处理我们自己下的那个(用 SharedPreferences 记住 DownloadManager 的 id),
 * 避免误响应其它应用的下载通知。文件落在 Downloads 公共目录,
 * 用 DownloadManager.getUriForDownloadedFile 取 URI 直接喂给安装器。
 */
public class UpdateInstallReceiver extends BroadcastReceiver {
    private static final String PREF = "app_update";
    private static final String KEY_DL_ID = "download_id";

    /**
     * Overwrites the previous id, so only the most recent download is recognised.
     */
    static void expect(Context c, long id) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong(KEY_DL_ID, id).apply();
    }

    @Override public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long expected = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong(KEY_DL_ID, -1);
        // Both sides default to -1, so with no stored id or no extra nothing is installed.
        if (id < 0 || id != expected) return; // 不是我们的下载
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;

        // 1) 查得到记录且状态不是「下载成功」时不装;查不到或查询出错仍继续
        try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // An empty cursor or a failed query is not treated as failure, and installation still
            // proceeds.
            if (cur != null && cur.moveToFirst()) {
                int status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL) return;
            }
        } catch (Exception ignored) {}

        // 2) 再取本次下载的 URI
        Uri uri = dm.getUriForDownloadedFile(id);
        if (uri == null) return;
        install(context, uri);
    }

    private void install(Context c, Uri apk) {
        try {
            Uri fileUri = apk;
            // file:// 在 API24+ 不能直接喂安装器(FileUriExposedException),给 file URI 转 FileProvider
            if ("file".equals(apk.getScheme())) {
                File f = new File(apk.getPath());
                // The authority is the package name plus ".fileprovider". If no matching provider
                // exists, getUriForFile throws and the catch below swallows it.
                fileUri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", f);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because a receiver context is not an Activity. The read grant
            // lets the installer open the content URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(i);
        } catch (Exception ignored) {
            // 打不开安装器时静默忽略
        }
    }
}
