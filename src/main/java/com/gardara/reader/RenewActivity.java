/*
 * Account and renewal screen that shows the membership status from LicenseStore and the admin
 * contacts, with buttons for sync, offline code, reward video, update checks and switching
 * account. Contacts are drawn from the cache first and drawn again after the server replies.
 * Server-backed actions store the reply through saveFromServer, while an offline code is parsed
 * locally against the current user id. Each licence action ends in refresh, so the status lines
 * follow the store.
 */
package com.gardara.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 账号与续费：会员状态、购买方式与管理员联系方式、离线激活码、联网同步、激励视频、更新、切换账号。 */
public class RenewActivity extends AppCompatActivity {
    private LicenseStore store;
    private TextView tvStatus, tvExpire, tvTip, tvNoContacts;
    private LinearLayout contactsBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_renew);
        store = new LicenseStore(this);
        tvStatus = findViewById(R.id.tvStatus);
        tvExpire = findViewById(R.id.tvExpire);
        tvTip = findViewById(R.id.tvTip);
        tvNoContacts = findViewById(R.id.tvNoContacts);
        contactsBox = findViewById(R.id.contactsBox);

        findViewById(R.id.btnSync).setOnClickListener(v ->
                postLicence("/api/app/sync", new JSONObject(), "会员状态已同步"));
        findViewById(R.id.btnCode).setOnClickListener(v -> askCode());
        findViewById(R.id.btnRewardAd).setOnClickListener(v -> watchReward());
        findViewById(R.id.btnCheckUpdate).setOnClickListener(v -> UpdateChecker.checkManual(this, null));
        CompoundButton sw = findViewById(R.id.swAutoUpdate);
        sw.setChecked(UpdateChecker.autoCheckOn(this));
        sw.setOnCheckedChangeListener((btn, on) -> UpdateChecker.setAutoCheck(this, on));
        findViewById(R.id.btnSwitch).setOnClickListener(v -> {
            // Logs out before opening login, and finishes so back cannot return to this screen for
            // the old account.
            store.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        refresh();
        // Cached contacts show straight away, before the request below returns.
        showContacts();
        // 联系方式以服务端为准，拉到就覆盖缓存
        Api.get("/api/admins_contact", r -> {
            // Only an ok reply with data replaces the cache; the list is drawn again either way.
            if (r.ok && r.data != null) store.saveContacts(r.data.optJSONArray("admins"));
            showContacts();
        });
    }

    /** 会员状态、到期与剩余天数、续费提醒。 */
    private void refresh() {
        // Order matters: recoverable is asked only when isValid is false, and hasLicense only when
        // neither holds.
        if (store.isValid()) tvStatus.setText("会员有效");
        else if (store.recoverable()) tvStatus.setText("会员未到期，请联网校验授权");
        else if (store.hasLicense()) tvStatus.setText("会员已到期");
        else tvStatus.setText("未开通会员");
        // An expiry of 0 or less means none is known and shows a dash.
        long exp = store.effectiveExpireMillis();
        int left = store.remainDays();
        tvExpire.setText(exp > 0
                ? "到期时间：" + ReaderActivity.fmtDate(exp) + "（剩余 " + left + " 天）"
                : "到期时间：—");
        // With no renewal due the reminder is hidden, not just left blank.
        boolean remind = store.needRenew();
        tvTip.setText(remind ? "会员还有 " + left + " 天到期，请及时续费" : "");
        tvTip.setVisibility(remind ? View.VISIBLE : View.GONE);
    }

    private void showContacts() {
        contactsBox.removeAllViews();
        JSONArray a = store.contacts();
        // A null list counts as empty, so the no-contacts hint shows.
        int n = a == null ? 0 : a.length();
        for (int i = 0; i < n; i++) {
            JSONObject c = a.optJSONObject(i);
            // Entries that are not objects are skipped and add no view.
            if (c == null) continue;
            StringBuilder line = new StringBuilder(c.optString("name"));
            // Example: name X, phone 1 and an empty wechat give "X  电话：1"; empty fields are left
            // out.
            if (!c.optString("phone").isEmpty()) line.append("  电话：").append(c.optString("phone"));
            if (!c.optString("wechat").isEmpty()) line.append("  微信：").append(c.optString("wechat"));
            TextView tv = new TextView(this);
            tv.setText(line);
            // Selectable so the user can copy a phone number or WeChat id.
            tv.setTextIsSelectable(true);
            contactsBox.addView(tv);
        }
        // Counts the views actually added, so a list that holds only non-object entries still
        // shows the hint.
        tvNoContacts.setVisibility(contactsBox.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void askCode() {
        EditText input = new EditText(this);
        input.setHint("20 位激活码");
        new AlertDialog.Builder(this)
                .setTitle("输入离线激活码")
                .setView(input)
                .setPositiveButton("激活", (d, w) -> applyCode(input.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    private void applyCode(String code) {
        try {
            // parseEx checks the code against the current user id; on failure it throws, and its
            // message is toasted as it is.
            LicenseCodec.Parsed p = LicenseCodec.parseEx(code, store.userId());
            // The toast shows the expiry the store returns, not the one in the code.
            long exp = store.applyOfflineExpire(p.expireMillis);
            toast("激活码已生效，会员有效期至 " + ReaderActivity.fmtDate(exp));
        } catch (Exception e) {
            toast(e.getMessage());
        }
        // Runs after success or failure alike, so the status matches the store.
        refresh();
    }

    /** 看完激励视频后由服务端延长会员，本地不自行加天数。 */
    private void watchReward() {
        AdManager.get(this).showRewardVideo(this, new AdManager.RewardCallback() {
            @Override public void onReward() {
                // The day count from the ad config is only sent with the request; the server's
                // reply sets the new expiry.
                int days = AdConfig.rewardDays();
                JSONObject body = new JSONObject();
                try { body.put("days", days); } catch (Exception ignored) {}
                postLicence("/api/app/reward", body, "会员已延长 " + days + " 天");
            }
            @Override public void onFail(String msg) { toast(msg); }
        });
    }

    /** 带设备令牌请求授权接口，成功时按 saveFromServer 落盘。 */
    private void postLicence(String path, JSONObject body, String okMsg) {
        // Added to every licence request, including the reward body built above.
        try { body.put("device_token", store.deviceToken()); } catch (Exception ignored) {}
        Api.post(path, body, r -> {
            // The reply can arrive after the screen has closed; then nothing is stored or shown.
            if (isFinishing() || isDestroyed()) return;
            if (r.ok) {
                store.saveFromServer(r.data);
                toast(okMsg);
            } else {
                // A failed reply without a message falls back to a generic retry text.
                toast(r.msg.isEmpty() ? "请求失败，请稍后重试" : r.msg);
            }
            refresh();
        });
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
