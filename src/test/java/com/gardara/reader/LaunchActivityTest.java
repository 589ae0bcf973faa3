package com.gardara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchActivityTest extends AppTest {

    @Test
    public void startShowsSplashChecksUpdateThenRoutesNewUserToLogin() {
        // a first request warms up the HTTP stack, so the start's short wait for the ad config holds
        boolean[] warm = {false};
        Api.get("/api/grades", r -> warm[0] = true);
        waitFor(() -> warm[0]);
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the server's ad config turned the splash on, and the stand-in showed it
        assertTrue(AdConfig.enabled());
        assertEquals(1, logs("AdManager", "开屏广告展示"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().contains("最新版本 v1.0.34"));

        update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
