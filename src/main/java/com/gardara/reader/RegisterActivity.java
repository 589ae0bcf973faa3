/*
 * Collects a phone number, the password twice, child name and grade, registers the account, then
 * uses the returned session to bind this device and save the license before opening
 * ReaderActivity. Grades are fetched first, and the register button stays disabled until the list
 * arrives. The steps are chained callbacks: register, bind, admin contacts, reader. setBusy locks
 * the form across the chain and unlocks it on each error, which is shown in tvErr.
 */
package com.gardara.reader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 注册：手机号 + 两次密码 + 年级下拉。注册成功即用同一 session 调 /api/app/bind 激活本机。 */
public class RegisterActivity extends AppCompatActivity {

  /** 注册时提交的服务条款版本。 */
  private static final String TERMS_VER = "2026-10";

  private LicenseStore store;
  private EditText etPhone, etPwd, etPwd2, etChild;
  private Spinner spGrade;
  private Button btnReg;
  private CheckBox cbAgree;
  private TextView tvErr;
  private ProgressBar progress;

  /**
   * Parallel lists filled in the same order, so a spinner position indexes straight into gradeIds.
   */
  private final List<Integer> gradeIds = new ArrayList<>();
  private final List<String> gradeNames = new ArrayList<>();

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_register);
    store = new LicenseStore(this);
    etPhone = findViewById(R.id.etPhone);
    etPwd = findViewById(R.id.etPwd);
    etPwd2 = findViewById(R.id.etPwd2);
    etChild = findViewById(R.id.etChild);
    spGrade = findViewById(R.id.spGrade);
    btnReg = findViewById(R.id.btnRegister);
    cbAgree = findViewById(R.id.cbAgree);
    tvErr = findViewById(R.id.tvErr);
    progress = findViewById(R.id.progress);

    btnReg.setOnClickListener(v -> doRegister());
    findViewById(R.id.btnBackLogin).setOnClickListener(v -> finish());
    findViewById(R.id.tvTerms).setOnClickListener(v -> showTerms());
    // If loading fails, the button stays disabled and tvErr shows why.
    btnReg.setEnabled(false); // 年级加载完才可注册
    loadGrades();
  }

  private void loadGrades() {
    Api.get("/api/grades", r -> {
      if (!r.ok || r.data == null) { tvErr.setText("年级加载失败，请检查网络后重试"); return; }
      // Null entries are skipped for both lists together to keep them aligned; an entry without id
      // gets 0 from optInt.
      JSONArray a = r.data.optJSONArray("grades");
      if (a == null || a.length() == 0) { tvErr.setText("年级加载失败，请稍后重试"); return; }
      gradeIds.clear(); gradeNames.clear();
      for (int i = 0; i < a.length(); i++) {
        JSONObject g = a.optJSONObject(i);
        if (g == null) continue;
        gradeIds.add(g.optInt("id"));
        gradeNames.add(g.optString("name"));
      }
      spGrade.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, gradeNames));
      btnReg.setEnabled(true);
    });
  }

  private void doRegister() {
    String phone = etPhone.getText().toString().trim();
    String pwd = etPwd.getText().toString();
    String pwd2 = etPwd2.getText().toString();
    String child = etChild.getText().toString().trim();
    // Requires exactly 11 characters starting with '1'; the other characters are not checked here.
    if (phone.length() != 11 || !phone.startsWith("1")) { tvErr.setText("请填写 11 位手机号"); return; }
    String e = pwdError(pwd);
    if (e != null) { tvErr.setText(e); return; }
    if (!pwd.equals(pwd2)) { tvErr.setText("两次输入的密码不一致"); return; }
    // Checks run in order and the first failure shows its message and returns.
    if (gradeIds.isEmpty() || spGrade.getSelectedItemPosition() < 0) { tvErr.setText("请选择孩子当前年级"); return; }
    // An unchecked box opens the terms; accepting ticks the box, and the user taps register again.
    if (!cbAgree.isChecked()) { tvErr.setText("请先阅读并勾选同意《法律风险告知、知识产权声明及免责协议》"); showTerms(); return; }

    // Every error path after this point calls setBusy(false) to unlock the form.
    setBusy(true); tvErr.setText("");
    JSONObject b = new JSONObject();
    try {
      b.put("phone", phone);
      b.put("password", pwd);
      b.put("grade_id", gradeIds.get(spGrade.getSelectedItemPosition()));
      b.put("child_name", child);
      b.put("client", "app");
      // The same device id is sent again at bind time.
      b.put("device_id", store.deviceId(this));
      // 同意条款记录
      b.put("agree_terms", true);
      b.put("terms_ver", TERMS_VER);
    } catch (Exception ignored) {}
    Api.post("/api/register", b, r -> {
      // The server's message is preferred; the generic text is used only when it is empty.
      if (!r.ok) { setBusy(false); tvErr.setText(r.msg.isEmpty() ? "注册失败" : r.msg); return; }
      String session = r.data != null ? r.data.optString("session", "") : "";
      bindDevice(session);
    });
  }

  /** 弹出条款；确认后自动勾选同意。 */
  private void showTerms() {
    TermsDialog.show(this, () -> { cbAgree.setChecked(true); tvErr.setText(""); });
  }

  private static String pwdError(String pwd) {
    // Examples: "abc123" fails on length; "abcdefgh" fails for lacking a digit; "abcd1234" passes.
    // isDigit and isLetter are Unicode-aware.
    if (pwd.length() < 8) return "密码至少 8 位";
    if (pwd.length() > 64) return "密码最长 64 位";
    boolean hasDigit = false, hasLetter = false;
    for (int i = 0; i < pwd.length(); i++) {
      char c = pwd.charAt(i);
      if (Character.isDigit(c)) hasDigit = true;
      if (Character.isLetter(c)) hasLetter = true;
    }
    if (!hasDigit) return "密码需包含数字";
    if (!hasLetter) return "密码需包含字母";
    return null;
  }

  /** 注册成功 → 用 session 激活本机，保存授权后进阅读页。 */
  private void bindDevice(String session) {
    // The account exists at this point, but the device is not bound.
    if (TextUtils.isEmpty(session)) { setBusy(false); tvErr.setText("注册成功，但激活失败，请返回登录页登录一次"); return; }
    JSONObject body = new JSONObject();
    try {
      body.put("session", session);
      body.put("device_id", store.deviceId(this));
      body.put("device_name", store.deviceName());
      body.put("platform", "Android " + Build.VERSION.RELEASE + " / " + Build.MODEL);
    } catch (Exception ignored) {}
    Api.post("/api/app/bind", body, r -> {
      if (!r.ok) { setBusy(false); tvErr.setText(r.msg.isEmpty() ? "激活失败" : r.msg); return; }
      // The license is saved before the contacts request, so a failed contacts fetch still leaves
      // the device active.
      store.saveFromServer(r.data);
      // 拉一次管理员联系方式（失败不阻塞）
      Api.get("/api/admins_contact", c -> {
        // Navigation follows whether or not contacts loaded.
        if (c.ok && c.data != null) store.saveContacts(c.data.optJSONArray("admins"));
        setBusy(false);
        startActivity(new Intent(this, ReaderActivity.class));
        // Finishing keeps Back from returning to the registration form.
        finish();
      });
    });
  }

  private void setBusy(boolean busy) {
    btnReg.setEnabled(!busy);
    btnReg.setText(busy ? "正在注册…" : "注册并激活本机");
    etPhone.setEnabled(!busy); etPwd.setEnabled(!busy); etPwd2.setEnabled(!busy);
    etChild.setEnabled(!busy); spGrade.setEnabled(!busy);
    progress.setVisibility(busy ? View.VISIBLE : View.GONE);
  }
}
