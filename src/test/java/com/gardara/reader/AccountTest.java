/*
 * Robolectric tests that drive the register and login screens against the test server, where
 * binding a device always fails. Registration goes through the form: mismatched passwords, then
 * the terms dialog, then a submit that ends in the refused-bind message with no next screen. Login
 * first registers a number over the API, then checks a short number, a wrong password and finally
 * the refused bind, after which no account is stored.
 */
package com.gardara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Register and log in against the replacement server, whose licence server refuses to bind. */
public class AccountTest extends AppTest {
    /**
     * Error text the screens show when the server refuses to bind this device.
     */
    private static final String REFUSED = "授权服务暂不可用，本机未能激活";

    private static void type(android.app.Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void registerLoadsGradesChecksFormShowsTermsAndReportsRefusedBind() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Spinner grades = a.findViewById(R.id.spGrade);
        // Grades arrive from the server on another thread, so the test waits until the spinner has
        // an adapter.
        waitFor(() -> grades.getAdapter() != null);
        // The server offers four grades, with 三年级 first.
        assertEquals(4, grades.getAdapter().getCount());
        assertEquals("三年级", grades.getAdapter().getItem(0));

        type(a, R.id.etPhone, "13900000001");
        type(a, R.id.etPwd, "abcd1234");
        type(a, R.id.etPwd2, "abcd9999");
        Button reg = a.findViewById(R.id.btnRegister);
        reg.performClick();
        // This check happens locally, before any request is sent.
        assertEquals("两次输入的密码不一致", text(a.getWindow().getDecorView(), R.id.tvErr));

        type(a, R.id.etPwd2, "abcd1234");
        reg.performClick();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Agreeing ticks the agree checkbox; idle runs the main-thread work this causes.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((CheckBox) a.findViewById(R.id.cbAgree)).isChecked());

        reg.performClick();
        // The button stays disabled while the request is in flight and comes back on with the
        // reply; the waitFor below depends on that.
        assertFalse(reg.isEnabled());
        waitFor(() -> reg.isEnabled());
        assertEquals(REFUSED, text(a.getWindow().getDecorView(), R.id.tvErr));
        // No activity was started, so the user stays on the register screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loginRefusesWrongPasswordThenReportsRefusedBind() throws Exception {
        Api.Result[] reg = new Api.Result[1];
        // Registers directly through Api so the login screen has an existing account to try.
        Api.post("/api/register", new JSONObject().put("phone", "13900000002").put("password", "abcd1234"),
                r -> reg[0] = r);
        waitFor(() -> reg[0] != null);
        assertTrue(reg[0].ok);

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button login = a.findViewById(R.id.btnLogin);
        // Ten digits, to trip the length check.
        type(a, R.id.etPhone, "1390000000");
        login.performClick();
        assertEquals("请填写 11 位手机号", text(a.getWindow().getDecorView(), R.id.tvErr));

        type(a, R.id.etPhone, "13900000002");
        type(a, R.id.etPwd, "wrong1234");
        login.performClick();
        // Waits for the reply by watching the button come back on.
        waitFor(() -> login.isEnabled());
        assertEquals("手机号或密码错误", text(a.getWindow().getDecorView(), R.id.tvErr));

        type(a, R.id.etPwd, "abcd1234");
        login.performClick();
        waitFor(() -> login.isEnabled());
        assertEquals(REFUSED, text(a.getWindow().getDecorView(), R.id.tvErr));
        // A refused bind leaves no account in LicenseStore.
        assertFalse(new LicenseStore(a).hasAccount());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
