/*
 * Records one short microphone clip per request from a WebView page. A JS call schedules a session
 * on the main thread, and polling runnables wait for AudioPlayService playback to end plus a gap.
 * The mic permission is then checked or requested, and MediaRecorder writes an AAC .m4a into the
 * www/errec folder. Session state (recorder, output file, queued runnables, wait counters) lives
 * in instance fields changed on the main looper, and a static pointer marks the instance currently
 * in charge. Sessions end through finish, fail or discard, which clear queued callbacks and report
 * to the page via window callbacks.
 */
package com.gardara.reader;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 录音桥：
 *   用 MediaRecorder 取麦克风，编码成 MPEG-4 AAC（.m4a，16kHz），
 *   产物存进 filesDir/www/errec/，前端经 appassets 前缀的 URL 直接播放。
 *
 * 同步语义：等音频播放收尾 + 一点间隔才开麦。
 * 点录音才申请麦权限、才建 MediaRecorder；不点就从不碰麦克风。
 *
 * 结果回调 window.__erRecStart() / window.__erRecDone(url,ms) / window.__erRecFail(rsn)。
 */
public final class RecordBridge {

  /** 麦权限：这里只请求，结果经 onPermissionResult 填回来。 */
  public interface Mic {
    boolean granted();
    void ask();
  }

  /**
   * Shared main-looper handler; every runnable that reads or changes session state is posted here,
   * so those fields are changed on one thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final WeakReference<WebView> webRef;
  private final File dir;     // filesDir/www/errec
  private final Mic mic;

  /**
   * Read by the static safeFinish and cancelActive, which have no instance of their own; volatile
   * because cancelActive may read it off the main thread before hopping over.
   */
  private static volatile RecordBridge sCurrent; // 当前接管录音的实例

  private MediaRecorder rec;
  private File out;
  private long recStart;

  // —— 起录调度（schedule() 来的一次性会话态）——
  private long maxMs = 15000;
  private long gapMs = 380;       // 播放收尾与开麦之间的间隔
  private long waitCap = 25000;   // 等播放收尾的总上限，超过即 timeout
  /**
   * seenBusy tells "playback ended" apart from "no playback seen yet"; waitedMs grows by POLL_MS
   * per tick in both cases.
   */
  private boolean seenBusy;
  private long waitedMs;
  private boolean awaitingMic;    // 正在等权限结果

  /**
   * Handles are kept so cancelPending can remove them; tick, openAt and micTimeout null their own
   * field when they run, so a null field means that step is not queued.
   */
  private Runnable tick, openAt, forceStop, micTimeout;

  private static final long POLL_MS = 80;
  private static final long MIC_WAIT_MS = 60_000;

  public RecordBridge(Context ctx, WebView web, Mic mic) {
    this.webRef = new WeakReference<>(web);
    this.mic = mic;
    File d = new File(ctx.getApplicationContext().getFilesDir(), "www/errec");
    if (!d.isDirectory()) d.mkdirs();
    this.dir = d;
  }

  // ---- JS → 本端 ----

  /** 等音频播放收尾 + 间隔后开始录音；max(ms)=录音上限；gap(ms)=播完→开麦的间隔；
   *  wait(ms)=等播放收尾的上限。中途可取消。 */
  @JavascriptInterface public void recordAfter(String raw) {
    // These defaults stand when raw is null, empty or not valid JSON.
    long max = 15000, gap = 380, wait = 25000;
    try {
      JSONObject j = new JSONObject((raw == null || raw.isEmpty()) ? "{}" : raw);
      // Out-of-range values are pulled to the nearest bound, e.g. max 50000 becomes 30000, gap 50
      // becomes 120, wait 1000 becomes 1500.
      max = clamp(j.optLong("max", 15000), 2000, 30000);
      gap = clamp(j.optLong("gap", 380), 120, 2000);
      wait = clamp(j.optLong("wait", 25000), 1500, 40000);
    } catch (Throwable ignore) {}
    final long fMax = max, fGap = gap, fWait = wait;
    // JavascriptInterface methods run on a WebView background thread, so the session work is moved
    // to the main looper.
    onMain(() -> schedule(fMax, fGap, fWait));
  }

  /** 提前结束录音，照常交出录到的文件。 */
  @JavascriptInterface public void stop() {
    // With no live recorder this does nothing, so a session still waiting for playback or
    // permission keeps going.
    onMain(() -> { if (rec != null) finish(); });
  }

  /** JS 侧取消：不留文件，取消挂起调度。 */
  @JavascriptInterface public void cancel() {
    onMain(() -> discard(true));
  }

  /** 麦权限结果回调：批准→开录；拒绝→回 permission。 */
  public void onPermissionResult(boolean granted) {
    onMain(() -> {
      // Also stops a late grant from opening the mic for a session that has already reported
      // failure.
      if (!awaitingMic) return;          // 本会话已被取消/超时收口
      awaitingMic = false;
      cancelPending(micTimeout);
      if (granted) begin(); else fail("permission");
    });
  }

  /** 取消当前接管录音的实例：停录、取消所有挂起调度并通知前端。 */
  public static void cancelActive() {
    // The instance is captured and compared again on main, so a different instance that took over
    // in between is left alone.
    final RecordBridge b = sCurrent;
    if (b == null) return;
    onMain(() -> { if (sCurrent == b) b.discard(true); });
  }

  // ---- 起录调度 ----

  private void schedule(long maxMs, long gapMs, long waitCap) {
    // Passes false so replacing an old session sends no 'cancel' callback to the page.
    discard(false); // 万一还卡着旧会话先收
    sCurrent = this;
    this.maxMs = maxMs; this.gapMs = gapMs; this.waitCap = waitCap;
    this.seenBusy = false; this.waitedMs = 0;

    // Trace with no playback: each tick adds 80, and after 19 ticks waitedMs is 1520 ≥ 1500, so
    // the mic opens about 1.5 s in. With playback running and wait 25000, the 313th busy tick
    // reaches 25040 and fails with timeout.
    tick = new Runnable() { @Override public void run() {
      tick = null;
      if (AudioPlayService.isBusy()) {        // 正在播放：继续等，超过上限即 timeout
        seenBusy = true; waitedMs += POLL_MS;
        if (waitedMs >= waitCap) { fail("timeout"); return; }
        repost(this); return;
      }
      // 不忙：已播完 → 开麦
      if (seenBusy) { openSoon(); return; }
      // 一直没见到播放：最多等 1.5s（或更短的上限）后开麦
      waitedMs += POLL_MS;
      if (waitedMs >= Math.min(waitCap, 1500)) openSoon(); else repost(this);
    }};
    // The first check runs after one POLL_MS, not at once.
    MAIN.postDelayed(tick, POLL_MS);
  }

  private void openSoon() {
    cancelPending(tick);
    openAt = () -> {
      openAt = null;
      if (AudioPlayService.isBusy()) { fail("timeout"); return; } // 间隔里又起了新播放
      if (mic.granted()) begin();
      else {
        // Set before ask() so a result delivered synchronously through onPermissionResult (run
        // inline by onMain) is still accepted.
        awaitingMic = true;
        micTimeout = () -> {
          micTimeout = null;
          if (!awaitingMic) return;
          awaitingMic = false; fail("permission"); // 迟迟没有权限结果
        };
        MAIN.postDelayed(micTimeout, MIC_WAIT_MS);
        try { mic.ask(); } catch (Throwable t) { awaitingMic = false; cancelPending(micTimeout); fail("recorder"); }
      }
    };
    MAIN.postDelayed(openAt, gapMs);
  }

  private void begin() {
    // Runs before the new file exists, so at most three older clips sit beside the new one.
    prune();
    out = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");
    MediaRecorder r = null;
    try {
      r = new MediaRecorder();
      r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
      r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      r.setAudioSamplingRate(16000);
      r.setAudioEncodingBitRate(48000); // 语音够清晰极小：15s≈90kB
      // maxMs is at most 30000 after clamping, so the int cast cannot overflow.
      r.setMaxDuration((int) maxMs);
      r.setOutputFile(out.getAbsolutePath());
      // Goes through the static safeFinish, which only acts if sCurrent still holds a recorder, so
      // a late event after stop or cancel is ignored.
      r.setOnInfoListener((m, what, ex) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
         || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) onMain(RecordBridge::safeFinish);
      });
      r.prepare();
      r.start();
      // rec is set only after start() succeeds; on failure the local r is released instead.
      rec = r;
    } catch (Throwable t) {
      releaseQuietly(r);
      deleteFile(out); out = null; rec = null;
      fail("recorder"); return;
    }
    try {
      recStart = System.currentTimeMillis();
      forceStop = RecordBridge::safeFinish;
      // Backup stop 800 ms past the limit in case the max-duration info event never arrives;
      // safeFinish is a no-op if the session already ended.
      MAIN.postDelayed(forceStop, maxMs + 800);
      js("try{window.__erRecStart&&window.__erRecStart()}catch(e){}"); // 通知前端已开始录音
    } catch (Throwable t) {
      deleteFile(out); out = null; rec = null;
      fail("recorder");
    }
  }

  private static void safeFinish() { RecordBridge b = sCurrent; if (b != null && b.rec != null) b.finish(); }

  private void finish() {
    // Measured before stopRec so release time is not counted; a recStart of 0 yields 0.
    long ms = recStart > 0 ? (System.currentTimeMillis() - recStart) : 0;
    stopRec();
    File f = out; out = null; sCurrent = null;
    clearAll();
    // Example: a 1 KB file fails this check, is deleted, and the page gets 'empty'.
    if (f != null && f.isFile() && f.length() >= 2048) { // <2KB 视为空录音
      // The URL path ends in the same www/errec folder the file was written to, so the page can
      // load it by name.
      String rel = "https://appassets.androidplatform.net/assets/www/errec/" + f.getName();
      js("try{window.__erRecDone&&window.__erRecDone(" + JSONObject.quote(rel) + "," + ms + ")}catch(e){}");
    } else { deleteFile(f); fail("empty"); }
  }

  /**
   * Reasons sent from here are timeout, permission, recorder and empty; 'cancel' comes only from
   * discard.
   */
  private void fail(String rsn) {
    sCurrent = null; clearAll();
    deleteFile(out); out = null;
    js("try{window.__erRecFail&&window.__erRecFail(" + JSONObject.quote(rsn) + ")}catch(e){}");
  }

  /** notifyJs=true 且确有进行中的会话时，向前端回 cancel。 */
  private void discard(boolean notifyJs) {
    // Taken before stopRec and clearAll reset these fields, otherwise the check would always see
    // an idle bridge.
    boolean pending = rec != null || tick != null || openAt != null || awaitingMic;
    stopRec();
    deleteFile(out); out = null;
    if (sCurrent == this) sCurrent = null;
    clearAll();
    if (notifyJs && pending) {
      js("try{window.__erRecFail&&window.__erRecFail('cancel')}catch(e){}");
    }
  }

  private void stopRec() {
    cancelPending(forceStop);
    // rec is nulled before stopping so any re-entry sees no recorder.
    MediaRecorder r = rec; rec = null;
    awaitingMic = false;
    if (r == null) return;
    // stop() throws when too little was recorded; the small file is then rejected later by
    // finish's size check.
    try { r.stop(); } catch (Throwable ignore) {}
    releaseQuietly(r);
  }

  private static void releaseQuietly(MediaRecorder r) {
    if (r == null) return;
    try { r.reset(); } catch (Throwable ignore) {}
    try { r.release(); } catch (Throwable ignore) {}
  }

  private void clearAll() {
    cancelPending(tick); cancelPending(openAt); cancelPending(forceStop); cancelPending(micTimeout);
    tick = openAt = forceStop = micTimeout = null;
    seenBusy = false; waitedMs = 0;
  }

  /**
   * tick is restored because the runnable cleared it when it started running.
   */
  private void repost(Runnable r) { tick = r; MAIN.postDelayed(r, POLL_MS); }

  private static void cancelPending(Runnable r) { if (r != null) MAIN.removeCallbacks(r); }

  /** 只留最新几条，防堆积。 */
  private void prune() {
    try {
      File[] fs = dir.listFiles((d, n) -> n.startsWith("rec_") && n.endsWith(".m4a"));
      if (fs == null || fs.length <= 3) return;
      // Oldest first; everything but the last three is deleted, e.g. five clips lose the two
      // oldest.
      Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
      for (int i = 0; i < fs.length - 3; i++) deleteFile(fs[i]);
    } catch (Throwable ignore) {}
  }

  private static void deleteFile(File f) { if (f != null) try { f.delete(); } catch (Throwable ignore) {} }

  private void js(String s) {
    final WebView w = webRef.get();
    if (w == null) return;
    // evaluateJavascript must be called on the UI thread, hence the hop; if the WebView was
    // collected, the call is dropped.
    onMain(() -> { try { w.evaluateJavascript(s, null); } catch (Throwable ignore) {} });
  }

  private static void onMain(Runnable r) {
    // Runs inline when already on main, so callers there see the effect before continuing.
    if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
  }

  /**
   * clamp(50000, 2000, 30000) = 30000; clamp(100, 120, 2000) = 120.
   */
  private static long clamp(long v, long lo, long hi) { return v < lo ? lo : Math.min(v, hi); }
}
