package com.gardara.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (see README), not a test: the app as its users start it, from the launcher activity,
 * against the replacement server. Prints each screen it shows; left out of the test run.
 */
public class StartApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        show(launch);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(launch).peekNextStartedActivity() != null);
        android.app.AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        if (update != null) {
            System.out.println("== " + shadowOf(update).getTitle() + "\n" + shadowOf(update).getMessage() + "\n[稍后再说]");
            update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
        }
        Intent next = shadowOf(launch).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        show(Robolectric.buildActivity(type, next).setup().get());
    }

    private static void show(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + screen(a.getWindow().getDecorView()));
    }
}
