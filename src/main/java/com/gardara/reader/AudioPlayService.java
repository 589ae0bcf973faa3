/*
 * Plays one audio URL or a queue of them in order on a MediaPlayer held in static fields, and runs
 * as a foreground service so playback goes on after the app leaves the screen. playList swaps in
 * the new queue on the main thread, starts the service and calls playAt(0). Each item's prepared,
 * completion and error listeners feed into next, which releases that player and moves to index + 1
 * until the queue runs out and end tears everything down. The service instance only posts the
 * notification in onStartCommand and records itself in running so that end can stop it.
 */
package com.gardara.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 点读音频的原生播放：单条或按顺序连播。播放期间作为前台服务挂通知，切后台也继续放。
 *
 * 播放状态是静态的，NativeAudioBridge / RecordBridge / ReaderActivity 经静态方法调用，
 * 播放器只在主线程上动；服务本身只负责前台通知。
 * 页面回调：每条开始时 window.__erAudioAt(i, file)，播完或停止时 window.__erAudioEnd()。
 */
public class AudioPlayService extends Service {
    /**
     * Only URLs on this host whose path is under /assets/ are resolved locally in setSource; every
     * other URL goes to MediaPlayer unchanged.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String CHANNEL = "audio";
    private static final int NOTIFY_ID = 1;
    /**
     * Target of onMain, so queue and player changes all happen on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Weak, so holding it does not keep a destroyed WebView alive; js does nothing once it is
     * cleared or if nothing was attached.
     */
    private static WeakReference<WebView> web = new WeakReference<>(null);
    private static Context app;
    private static MediaPlayer player;
    /**
     * Read by isBusy from any thread; it is only replaced as a whole on the main thread, never
     * changed in place, so a reader sees either the old list or the new one.
     */
    private static volatile List<String> urls = Collections.emptyList();
    private static List<String> files = Collections.emptyList();
    /**
     * Position of the current item in urls; end puts it back to 0, so isBusy's look-ahead sees no
     * queued item.
     */
    private static volatile int index;
    /**
     * True from a playList call until the current item is prepared, so there is no gap between the
     * call and the main-thread post.
     */
    private static volatile boolean preparing;
    /** The started service, once it is in the foreground. */
    private static AudioPlayService running;

    /** 播放进度回报给哪个页面。 */
    public static void attach(WebView w) {
        // Replacing the reference means only the latest attached page gets the callbacks.
        web = new WeakReference<>(w);
    }

    public static void playOne(Context c, String url) {
        // With an empty file list the page is told an empty file name for this item.
        playList(c, Collections.singletonList(url), Collections.emptyList());
    }

    /** 按顺序播放 urls；files 与之对应（可更短），开播时告诉页面当前是哪条。 */
    public static void playList(Context c, List<String> urlList, List<String> fileList) {
        // Application context, so the service start and asset lookups do not hold an activity.
        final Context a = c.getApplicationContext();
        // Busy from this call on, so a recordAfter right behind it waits for this playback.
        preparing = true;
        onMain(() -> {
            // Drops the old player first; its late listeners then fail the player == done check in
            // next and do nothing.
            releasePlayer();
            app = a;
            urls = new ArrayList<>(urlList);
            files = new ArrayList<>(fileList);
            // Sent on every call; onStartCommand reposts the same notification id each time.
            ContextCompat.startForegroundService(a, new Intent(a, AudioPlayService.class));
            playAt(0);
        });
    }

    /** 暂停 / 继续当前这条。 */
    public static void togglePlay(Context c) {
        onMain(() -> {
            MediaPlayer p = player;
            // Before prepare completes, start or pause would act on a player that is not ready, so
            // the toggle is ignored.
            if (p == null || preparing) return;
            if (p.isPlaying()) p.pause(); else p.start();
        });
    }

    /** 停止全部播放、清空队列、撤掉前台通知，并取消进行中的录音。 */
    public static void stopAll(Context c) {
        // end is queued to the main thread, but cancelActive runs at once on the caller's thread.
        onMain(AudioPlayService::end);
        RecordBridge.cancelActive();
    }

    public static boolean isPlaying() {
        MediaPlayer p = player;
        try {
            return p != null && p.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** 正在播、正在准备，或后面还有排队的条目。 */
    public static boolean isBusy() {
        // Example: three urls with index 1 gives 1 + 1 < 3, so the queue counts as busy even
        // between items; at index 2 only preparing and isPlaying decide.
        return preparing || isPlaying() || index + 1 < urls.size();
    }

    private static void playAt(int i) {
        index = i;
        // Past the last item, or on an empty queue, the run ends here, so playList with no URLs
        // ends at once.
        if (i >= urls.size()) { end(); return; }
        // files may be shorter than urls; a missing name becomes an empty string.
        String file = i < files.size() ? files.get(i) : "";
        // JSONObject.quote makes the file name a JavaScript string literal; the && guard and the
        // try/catch keep a page without the callback from raising an error.
        js("try{window.__erAudioAt&&window.__erAudioAt(" + i + "," + JSONObject.quote(file) + ")}catch(e){}");
        MediaPlayer p = new MediaPlayer();
        // Set before prepareAsync so next can tell this player's callbacks apart from those of a
        // player already replaced.
        player = p;
        preparing = true;
        try {
            setSource(p, urls.get(i));
            // Clearing preparing before start lets togglePlay act on this item.
            p.setOnPreparedListener(mp -> { preparing = false; mp.start(); });
            p.setOnCompletionListener(mp -> next(mp));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance twice.
            p.setOnErrorListener((mp, what, extra) -> { next(mp); return true; });
            p.prepareAsync();
        } catch (Exception e) {
            // 放不了的一条跳过
            next(p);
        }
    }

    private static void next(MediaPlayer done) {
        // Callbacks from a replaced or released player are ignored, so a late completion cannot
        // skip an item in a newer queue.
        if (player != done) return;
        releasePlayer();
        playAt(index + 1);
    }

    /**
     * appassets 的地址与 HybridAssetsHandler 同源：先找私有目录，再找 APK assets；
     * 其余地址交给 MediaPlayer 自己取。
     */
    private static void setSource(MediaPlayer p, String url) throws Exception {
        Uri u = Uri.parse(url);
        String path = u.getPath();
        if (!HOST.equals(u.getHost()) || path == null || !path.startsWith("/assets/")) {
            p.setDataSource(url);
            return;
        }
        path = path.substring("/assets/".length());
        // The same private-directory lookup as the page's asset handler, so a file in the files
        // directory wins over a bundled asset of the same path.
        File f = HybridAssetsHandler.localFile(app, path);
        if (f != null) {
            p.setDataSource(f.getPath());
            return;
        }
        // openFd gives an offset and length inside the APK; it throws for a missing or compressed
        // asset, and playAt then skips the item.
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private static void end() {
        releasePlayer();
        urls = Collections.emptyList();
        files = Collections.emptyList();
        index = 0;
        preparing = false;
        // A service not yet in the foreground stops itself in onStartCommand instead: stopping it
        // before startForeground would crash the app.
        if (running != null) running.stopSelf();
        // The page is told the run ended even when stopAll finds nothing playing.
        js("try{window.__erAudioEnd&&window.__erAudioEnd()}catch(e){}");
    }

    private static void releasePlayer() {
        MediaPlayer p = player;
        player = null;
        if (p == null) return;
        // Each step has its own guard, so a failing reset still lets release run.
        try { p.reset(); } catch (Throwable ignore) {}
        try { p.release(); } catch (Throwable ignore) {}
    }

    private static void js(String s) {
        WebView w = web.get();
        if (w == null) return;
        // evaluateJavascript must run on the UI thread; both callers, playAt and end, run on the
        // main thread.
        try { w.evaluateJavascript(s, null); } catch (Throwable ignore) {}
    }

    private static void onMain(Runnable r) {
        // Runs inline when already on the main thread, keeping nested calls from listeners in
        // order; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist from Android O on; creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "点读播放", NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_reader)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在播放点读音频")
                .setOngoing(true)
                .build();
        // Called before any stopSelf, since a foreground-service start has to reach
        // startForeground.
        startForeground(NOTIFY_ID, n);
        running = this;
        // If end ran before the service came up, the queue is already empty and the service stops
        // right after entering the foreground.
        if (urls.isEmpty()) stopSelf();
        // The static queue does not outlive the process, so the system is not asked to restart the
        // service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the field only if no newer instance has replaced it.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
