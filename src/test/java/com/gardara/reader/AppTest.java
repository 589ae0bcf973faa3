package com.gardara.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.ReaderServer;

/**
 * Base of the app's tests: the replacement server runs in this JVM and the app points at it
 * (reader.api, reader.web); the app's singletons start afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static String server;
    /** The in-process server, null when reader.api points elsewhere. */
    static ReaderServer local;

    @Before
    public void freshApp() throws Exception {
        synchronized (AppTest.class) {
            server = System.getProperty("reader.api");
            if (server == null) {
                local = new ReaderServer(Path.of("stubs/server"), 0);
                server = local.url();
                System.setProperty("reader.api", server);
                System.setProperty("reader.web", server);
            }
        }
        if (local != null) local.replaced.clear();
        TTRewardVideoAd.watchedToEnd = true;
        clear(AdConfig.class, "server", "loaded", "haveServer", "appCtx");
        clear(AdManager.class, "instance");
        clear(BookPackManager.class, "instance");
        ShadowLog.clear();
    }

    private static void clear(Class<?> c, String... fields) throws Exception {
        for (String name : fields) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds; server replies arrive from other threads. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static long logs(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of that type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** All the text a screen shows, for the start and the tests that look for a message. */
    static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screen(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
