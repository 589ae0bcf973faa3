/*
 * Drives ReaderActivity under Robolectric and calls the JavaScript bridges it registers on its
 * WebView directly. Results are read from the last script the shadow WebView evaluated, from files
 * under getFilesDir() and from the main looper's virtual clock. Most tests call openReader first;
 * the test that calls setup() instead sees the reader redirect an unlicensed user. The audio and
 * recording tests write placeholder sentence files where a downloaded book keeps them, then
 * advance the looper with idle so delayed steps run at chosen virtual times.
 */
package com.gardara.reader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/** The reader and the bridges it registers on its WebView: books, audio, recording. */
public class ReaderTest extends AppTest {
    /**
     * The default domain of androidx WebViewAssetLoader; the reader's pages are requested under
     * this origin and answered by its handler.
     */
    static final String WWW = "https://appassets.androidplatform.net/assets/www/";
    /**
     * URL of the sample book's folder; the audio tests build sentence URLs from it, while
     * bookAudio writes the matching files on disk.
     */
    static final String BOOK = WWW + "books/%E4%B8%89%E5%B9%B4%E7%BA%A7%E4%B8%8A%E5%86%8C/";

    private ReaderActivity reader;
    private WebView web;

    /**
     * The reader, started but before its licence check on resume, as far as the bridges need it, once the
     * server's catalog has reached the page: only it lists the sample pack's size.
     */
    private void openReader() {
        // Built only through start, so resume does not run.
        reader = Robolectric.buildActivity(ReaderActivity.class).create().start().get();
        web = reader.findViewById(R.id.web);
        // Both parts must be in the same evaluated script, so an earlier render call without the
        // size keeps the wait going.
        waitFor(() -> lastJs().contains("ERBooksUI.render") && lastJs().contains("\"size_mb\":0.1"));
    }

    private String lastJs() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The value is null until the page has evaluated anything; mapping it to "" lets callers
        // use contains without a null check.
        return js == null ? "" : js;
    }

    private static void idle(long ms) {
        // Runs main-looper tasks due within ms of virtual time; idle(0) runs only what is already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sentence audio as a downloaded book holds it; the shadow player plays each for 400 ms. */
    private void bookAudio(String... names) throws IOException {
        File dir = new File(reader.getFilesDir(), "www/books/三年级上册/audio");
        dir.mkdirs();
        // The 64 bytes only make the files exist; the player takes its duration from the media
        // info provider below, which answers for every data source.
        for (String n : names) Files.write(new File(dir, n).toPath(), new byte[64]);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    private static WebResourceRequest get(String url) {
        // A minimal header-less GET for shouldInterceptRequest, posing as a main-frame navigation.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), UTF_8);
    }

    @Test
    public void readerLoadsItsPageThroughTheHandlerAndSendsAnUnlicensedUserToRenewal() throws Exception {
        // setup() also runs resume, so the licence check runs; with no licence, the reader
        // forwards to RenewActivity and finishes.
        Activity a = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        WebView w = a.findViewById(R.id.web);
        assertEquals(WWW + "index.html", shadowOf(w).getLastLoadedUrl());
        // The page comes through the WebViewClient's intercept, so this checks what the handler
        // returns for index.html.
        WebResourceResponse page = shadowOf(w).getWebViewClient().shouldInterceptRequest(w, get(WWW + "index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("window.ERBooksUI"));

        assertEquals(RenewActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void handlerServesDownloadedFilesBeforeApkAssetsAndNothingElse() throws Exception {
        openReader();
        // handle takes a path relative to the assets root, without the virtual host.
        HybridAssetsHandler h = new HybridAssetsHandler(reader);
        assertTrue(body(h.handle("www/index.html")).contains("window.ERBooksUI"));
        File local = new File(reader.getFilesDir(), "www/index.html");
        local.getParentFile().mkdirs();
        // A file at the same relative path under getFilesDir() is served before the APK asset; the
        // book path is in neither place, so handle gives null.
        Files.write(local.toPath(), "<p>local</p>".getBytes(UTF_8));
        assertEquals("<p>local</p>", body(h.handle("www/index.html")));
        assertNull(h.handle("www/books/三年级上册/index.html"));
    }

    @Test
    public void bookPageGetsTheAudioControlAndSentenceLayer() throws Exception {
        openReader();
        // Finishing a page inside a book folder must evaluate exactly the text of the sentence
        // layer script from assets.
        shadowOf(web).getWebViewClient().onPageFinished(web, BOOK + "index.html");
        String layer = new String(reader.getAssets().open("www/sent-layer.js").readAllBytes(), UTF_8);
        assertEquals(layer, lastJs());
    }

    @Test
    public void bookPacksListDownloadUnzipAndRemoveTheSamplePack() {
        openReader();
        BookBridge books = (BookBridge) shadowOf(web).getJavascriptInterface("ERBooks");
        BookPackManager packs = BookPackManager.get(reader);
        // Total, free and available blocks for the files dir, so StatFs reports room for the
        // download.
        ShadowStatFs.registerStats(reader.getFilesDir(), 100_000, 50_000, 50_000);

        books.download("g3a");
        // Waits for the pack to be unzipped under www/books, then for the page's list to show it
        // with its size, not builtin, and in its installed state.
        waitFor(() -> packs.state("g3a") == BookPackManager.ST_INSTALLED);
        File book = new File(reader.getFilesDir(), "www/books/三年级上册");
        assertTrue(new File(book, "index.html").isFile());
        assertTrue(new File(book, "audio/s3.wav").isFile());
        waitFor(() -> lastJs().contains("\"id\":\"g3a\",\"name\":\"三年级上册\",\"dir\":\"三年级上册\",\"kind\":\"book\",\"size_mb\":0.1,\"builtin\":false,\"state\":2"));

        // remove must return true, delete the whole folder and put the pack back to ST_NONE.
        assertTrue(books.remove("g3a"));
        assertFalse(book.exists());
        assertEquals(BookPackManager.ST_NONE, packs.state("g3a"));
    }

    @Test
    public void audioIsDeniedWithoutLicenceAndTheServicePlaysAListInOrder() throws Exception {
        openReader();
        NativeAudioBridge er = (NativeAudioBridge) shadowOf(web).getJavascriptInterface("ERNative");
        bookAudio("s1.wav", "s2.wav");
        // Without a licence, playList must not play: the page gets erOnDenied, licenceState
        // reports expired and the service stays idle.
        er.playList("[\"" + BOOK + "audio/s1.wav\"]", "[]");
        idle(0);
        assertTrue(lastJs().contains("erOnDenied"));
        assertEquals("expired", er.licenceState());
        assertFalse(AudioPlayService.isBusy());

        // Attaching gives the service a WebView for its callbacks; the test then starts playback
        // on the service directly, without going through the bridge.
        AudioPlayService.attach(web);
        // Two URLs, but only the first has an entry in the second list, so index 0 is reported
        // with "audio/s1.wav" and index 1 with an empty string.
        AudioPlayService.playList(reader, Arrays.asList(BOOK + "audio/s1.wav", BOOK + "audio/s2.wav"),
                Collections.singletonList("audio/s1.wav"));
        assertTrue(AudioPlayService.isBusy());
        idle(0);
        assertTrue(lastJs().contains("__erAudioAt(0,\"audio\\/s1.wav\")"));
        assertEquals(AudioPlayService.class.getName(),
                shadowOf(reader.getApplication()).getNextStartedService().getComponent().getClassName());
        // Building the service and delivering a start command checks that it runs in the
        // foreground with the reader's small icon.
        AudioPlayService svc = Robolectric.buildService(AudioPlayService.class).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_stat_reader,
                shadowOf(svc).getLastForegroundNotification().getSmallIcon().getResId());
        assertTrue(er.isPlaying());
        // Each clip lasts 400 ms: 450 ms passes the first clip's end into the second; another 450
        // ms passes the second's end, where the list is done, the page gets __erAudioEnd and the
        // service stops itself.
        idle(450);
        assertTrue(lastJs().contains("__erAudioAt(1,\"\")"));
        assertTrue(AudioPlayService.isBusy());
        idle(450);
        assertFalse(AudioPlayService.isBusy());
        assertTrue(lastJs().contains("__erAudioEnd()"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void recordingWaitsForPlaybackAsksForTheMicAndReportsToThePage() throws Exception {
        // notifications allowed before, so the microphone is the only permission asked for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openReader();
        RecordBridge rec = (RecordBridge) shadowOf(web).getJavascriptInterface("ERRecord");
        bookAudio("s1.wav");
        // A 400 ms clip is playing when recording is asked for with a 200 ms gap, so at 300 ms no
        // permission has been requested yet.
        AudioPlayService.playOne(reader, BOOK + "audio/s1.wav");
        rec.recordAfter("{\"gap\":200}");
        idle(300);
        assertNull(shadowOf(reader).getLastRequestedPermission());

        // By 1300 ms the clip and the gap are over, and the reader asks for RECORD_AUDIO alone.
        idle(1000);
        ShadowActivity.PermissionsRequest ask = shadowOf(reader).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant comes through the activity's own permission callback, as from the system;
        // recording then starts and the page hears __erRecStart.
        reader.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertTrue(lastJs().contains("__erRecStart"));

        rec.stop();
        // Lets the report posted on stop reach the page before it is checked.
        idle(0);
        // the shadow recorder writes no audio, so the take is reported empty
        assertTrue(lastJs().contains("__erRecFail(\"empty\")"));
    }
}
