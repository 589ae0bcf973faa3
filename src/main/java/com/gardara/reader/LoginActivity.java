/*
 * Screen that signs in with a phone number and password and then registers this device against the
 * account. A successful /api/login gives a session, which /api/app/bind sends with the device id,
 * name and platform. The bind response is saved through LicenseStore, and the admin contacts are
 * then fetched. When done, it opens the reader if the licence is valid and the renewal screen
 * otherwise, and closes itself.
 */
package com.gardara.reader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** 登录/激活界面：登录账号后自动绑定激活本机 */
public class LoginActivity extends AppCompatActivity {
    private EditText etPhone, etPwd;
    private Button btnLogin;
    private TextView tvErr;
    private LicenseStore store;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        store = new LicenseStore(this);
        etPhone = findViewById(R.id.etPhone);
        etPwd = findViewById(R.id.etPwd);
        btnLogin = findViewById(R.id.btnLogin);
        tvErr = findViewById(R.id.tvErr);

        btnLogin.setOnClickListener(v -> doLogin());
        findViewById(R.id.btnRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.btnOfflineCode).setOnClickListener(v ->
                Toast.makeText(this, "还没有账号？点上方「去注册」即可，或联系管理员", Toast.LENGTH_LONG).show());
    }

    private void doLogin() {
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString();
        // Only the length and a leading 1 are checked, so any 11-character string starting with 1
        // passes.
        if (phone.length() != 11 || !phone.startsWith("1")) {
            tvErr.setText("请填写 11 位手机号"); return;
        }
        if (TextUtils.isEmpty(pwd)) { tvErr.setText("请填写密码"); return; }
        // The busy state is cleared on every exit path of the two request callbacks that follow,
        // so the form cannot stay locked.
        setBusy(true); tvErr.setText("");

        JSONObject body = new JSONObject();
        try { body.put("phone", phone); body.put("password", pwd); } catch (Exception ignore) {}
        Api.post("/api/login", body, r -> {
            if (!r.ok) { setBusy(false); tvErr.setText(r.msg.isEmpty() ? "登录失败" : r.msg); return; }
            String session = r.data.optString("session", "");
            // The bind step runs only after a successful login and needs its session; an empty
            // session is rejected in bindDevice.
            bindDevice(session);
        });
    }

    private void bindDevice(String session) {
        if (TextUtils.isEmpty(session)) { setBusy(false); tvErr.setText("登录态获取失败，请重试"); return; }
        JSONObject body = new JSONObject();
        try {
            body.put("session", session);
            body.put("device_id", store.deviceId(this));
            body.put("device_name", store.deviceName());
            // The platform string combines the OS release with the device model.
            body.put("platform", "Android " + Build.VERSION.RELEASE + " / " + Build.MODEL);
        } catch (Exception ignore) {}
        Api.post("/api/app/bind", body, r -> {
            if (!r.ok) { setBusy(false); tvErr.setText(r.msg.isEmpty() ? "激活失败" : r.msg); return; }
            // The account and grant are stored before the contacts request, so the isValid check
            // below sees the fresh grant.
            store.saveFromServer(r.data);
            // 同步联系人
            Api.get("/api/admins_contact", ac -> {
                // A failed contacts request is ignored: navigation still happens, and any
                // previously stored contacts are kept.
                if (ac.ok && ac.data != null) store.saveContacts(ac.data.optJSONArray("admins"));
                setBusy(false);
                // isValid is read only after the bind response is saved, so a bound account
                // without a valid grant lands on the renewal screen.
                startActivity(new Intent(this, store.isValid() ? ReaderActivity.class : RenewActivity.class));
                finish();
            });
        });
    }

    private void setBusy(boolean b) {
        btnLogin.setEnabled(!b);
        btnLogin.setText(b ? "正在激活…" : "登录并激活本机");
        etPhone.setEnabled(!b); etPwd.setEnabled(!b);
        findViewById(R.id.progress).setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
