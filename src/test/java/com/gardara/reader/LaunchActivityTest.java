package com.gardara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchActivityTest extends AppTest {

    /** Starts the app and waits for its update dialog. */
    private static LaunchActivity start() {
        // a first request warms up the HTTP stack, so the start's short wait for the ad config holds
        boolean[] warm = {false};
        Api.get("/api/grades", r -> warm[0] = true);
        waitFor(() -> warm[0]);
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    @Test
    public void startShowsSplashChecksUpdateThenRoutesNewUserToLogin() {
        LaunchActivity a = start();
        // the server's ad config turned the splash on, and the stand-in showed it
        assertTrue(AdConfig.enabled());
        assertEquals(1, logs("AdManager", "开屏广告展示"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().contains("最新版本 v1.0.34"));

        update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forcedUpdateStaysUntilUpdatedOrQuit() {
        local.replaced.put("update.json", "{\"ok\":true,\"version_code\":35,\"version_name\":\"1.0.34\","
                + "\"force\":true,\"apk_url\":\"/files/reader-1.0.34.apk\"}");
        LaunchActivity a = start();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // the app is not used without the update: the notice is back and nothing was routed
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertTrue(shadowOf(again).getMessage().toString().contains("更新后才能继续使用"));

        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
