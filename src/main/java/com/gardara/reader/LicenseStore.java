/*
 * Keeps the account, licence and clock state in one private SharedPreferences file, which both
 * server syncs and offline codes write to. Validity checks read that state against now(), a clock
 * that only moves forward: the highest time seen so far is saved and the server's clock offset is
 * applied. The effective expiry merges the local expiry with the server expiry through epoch
 * numbers. saveFromServer is the main writer, and isValid, remainDays and the offline-window
 * checks are the readers.
 */
package com.gardara.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 激活码本地存储 + 设备识别 + 倒计时 */
public class LicenseStore {
    private static final String PREF = "license";
    private final SharedPreferences sp;
    private final Context ctx;

    public LicenseStore(Context c) {
        ctx = c.getApplicationContext();
        sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 已绑定账号（有设备令牌） */
    public boolean hasAccount() {
        return !TextUtils.isEmpty(sp.getString("device_token", ""));
    }

    /**
     * 绑定了账号且实际到期时间尚未到达。
     */
    public boolean memberNotExpired() {
        // Calls effectiveExpireMillis twice; a stored value of 0 means there is no membership at
        // all.
        return hasAccount() && effectiveExpireMillis() > 0 && now() < effectiveExpireMillis();
    }

    /**
     * 授权校验不通过，但绑着号且会籍未到期时返回 true。
     */
    public boolean recoverable() {
        return isValid() ? false : memberNotExpired();
    }

    /** 距上次联网已过几天；-1=从未联网（必须先有网激活一次） */
    public int offlineDays() {
        long last = lastSyncMillis();
        // Uses floor division, so 47 hours since the last sync counts as 1 day. A clock that is
        // behind cannot go negative, because of the max.
        return last <= 0 ? -1 : (int) Math.max(0, (now() - last) / 86400000L);
    }

    public String deviceToken() {
        return sp.getString("device_token", "");
    }

    public int userId() {
        return sp.getInt("user_id", 0);
    }

    public String phone() {
        return sp.getString("phone", "");
    }

    public long expireMillis() {
        return sp.getLong("expire_millis", 0);
    }

    /** 上次成功联网同步的时间 */
    public long lastSyncMillis() {
        return sp.getLong("last_sync_millis", 0);
    }

    public String contactsJson() {
        return sp.getString("contacts_json", "");
    }

    /** 是否会员（服务端下发） */
    public boolean isVip() {
        return sp.getBoolean("is_vip", false);
    }

    /** 服务端下发的授权版本 */
    public int licenseEpoch() {
        return sp.getInt("license_epoch", 0);
    }

    /** 离线码注入时记录的授权版本 */
    public int offlineCodeEpoch() {
        return sp.getInt("offline_code_epoch", 0);
    }

    /** 服务端给的到期时间 */
    public long serverExpireMillis() {
        return sp.getLong("server_expire_millis", 0);
    }

    /** 离线宽限天数（服务端下发，默认 7） */
    public int graceDays() {
        int days = sp.getInt("offline_grace_days", 0);
        return days > 0 ? days : 7;
    }

    /** 是否允许离线激活码兜底；关闭后离线宽限降为 1 天 */
    public boolean offlineCodeEnabled() {
        return sp.getBoolean("offline_code_enabled", true);
    }

    /** 距到期多少天开始提醒续费（服务端下发，默认 3） */
    public int remindDays() {
        int days = sp.getInt("renew_remind_days", 0);
        return days > 0 ? days : 3;
    }

    public boolean needRenew() {
        return hasLicense() && isValid() && remainDays() <= remindDays();
    }

    /** 该不该联网同步：从未同步或距上次同步超过 24 小时 */
    public boolean needSync() {
        long last = lastSyncMillis();
        return last <= 0 || (now() - last) > 86_400_000L;
    }

    /**
     * 当前可信时间：系统时间加校准差，再与已记录的最高已知时间取大；更大时落盘，防止时钟回拨。
     */
    public long now() {
        SharedPreferences p = sp;
        // clock_offset is the server time minus the device time, recorded at the last sync. Adding
        // it corrects a wrong device clock.
        long computed = System.currentTimeMillis() + p.getLong("clock_offset", 0);
        long stored = p.getLong("last_known_millis", 0);
        long trusted = Math.max(computed, stored);
        // Writing only when the value rises keeps last_known_millis non-decreasing. Setting the
        // device clock back therefore returns the stored maximum, not an earlier time.
        if (trusted > stored) {
            p.edit().putLong("last_known_millis", trusted).apply();
        }
        return trusted;
    }

    /**
     * 实际生效的到期时间。有服务端到期记录且离线码的授权版本低于当前授权版本时，
     * 取本地到期与服务端到期的较小者；否则用本地到期。
     */
    public long effectiveExpireMillis() {
        long local = expireMillis();
        long server = serverExpireMillis();
        // An offline code that was applied under an older licence epoch is capped by the server
        // expiry. For example, with a local expiry at day 100, a server expiry at day 30, and
        // epochs 1 < 2, the result is day 30. Under the same epoch, or with no server record, the
        // local expiry stands.
        if (server > 0 && offlineCodeEpoch() < licenseEpoch()) {
            return Math.min(local, server);
        }
        return local;
    }

    /** 离线宽限是否仍在：联网过才有起算点，离线关闭时只给 1 天呼吸 */
    public boolean withinOfflineWindow() {
        long last = lastSyncMillis();
        if (last <= 0) return false;
        int days = offlineCodeEnabled() ? graceDays() : 1;
        // The days value is an int multiplied by a long constant, so the product is computed in
        // long. The window is inclusive at its upper bound.
        return (now() - last) <= days * 86_400_000L;
    }

    /** 离线宽限超出多少毫秒（0=未超期） */
    public long offlineOverdueMillis() {
        long last = lastSyncMillis();
        if (last <= 0) return 0;
        // Measured against graceDays() alone, whatever offlineCodeEnabled is set to.
        long over = now() - last - graceDays() * 86_400_000L;
        return over > 0 ? over : 0;
    }

    public boolean isValid() {
        if (!hasLicense()) return false;
        Grant g = Grant.load(sp, deviceId());
        if (g == null) return false;

        int uid = userId();
        // An account mismatch is only judged when both ids are nonzero. A zero on either side
        // skips this check.
        if (uid != 0 && g.userId() != 0 && g.userId() != uid) return false;

        return g.validNow(now());
    }

    /** 已缓存的授权凭证 */
    public Grant grant() {
        return Grant.load(sp, deviceId());
    }

    public String deviceId() {
        return deviceId(ctx);
    }

    /** 剩余天数（向上取整），无授权返回 0 */
    public int remainDays() {
        if (!hasLicense()) return 0;
        // Rounds up. For example, 1.5 days left shows as 2, and any negative remainder shows as 0.
        return (int) Math.max(0, Math.ceil((effectiveExpireMillis() - now()) / 86_400_000d));
    }

    public boolean hasLicense() {
        return !TextUtils.isEmpty(deviceToken()) && expireMillis() > 0;
    }

    /** 保存服务器返回的账号与授权信息 */
    public void saveFromServer(JSONObject d) {
        if (d == null) return;
        SharedPreferences.Editor e = sp.edit();
        String tok = d.optString("device_token", "");
        if (!TextUtils.isEmpty(tok)) e.putString("device_token", tok);
        if (d.has("user_id")) e.putInt("user_id", d.optInt("user_id"));
        if (d.has("phone")) e.putString("phone", d.optString("phone"));
        if (d.has("is_vip")) e.putBoolean("is_vip", d.optBoolean("is_vip"));
        // A missing or empty expire_at is expected to parse to 0 or less, and then the server
        // expiry is left unchanged.
        long adminExpire = DateUtil.parseIso(d.optString("expire_at", ""));
        if (adminExpire > 0) e.putLong("server_expire_millis", adminExpire);
        // A default of -1 marks a first sync, so the first response always takes the else branch
        // and sets expire_millis directly, even to 0.
        int oldEpoch = sp.getInt("license_epoch", -1);
        int epoch = d.optInt("license_epoch", 0);
        // 同一授权版本内到期只增不减；授权版本变化时直接采用服务端到期。
        if (oldEpoch >= 0 && epoch == oldEpoch) {
            if (adminExpire > 0)
                e.putLong("expire_millis", Math.max(adminExpire, expireMillis()));
        } else {
            // On an epoch change, the server value replaces the local expiry even when it is
            // earlier. This is how a revocation takes effect.
            e.putLong("expire_millis", adminExpire);
        }
        e.putInt("license_epoch", epoch);
        if (d.has("offline_grace_days"))
            e.putInt("offline_grace_days", d.optInt("offline_grace_days", 7));
        if (d.has("offline_code_enabled"))
            e.putBoolean("offline_code_enabled", d.optBoolean("offline_code_enabled", true));
        if (d.has("renew_remind_days"))
            e.putInt("renew_remind_days", d.optInt("renew_remind_days", 3));
        long srvTime = DateUtil.parseIso(d.optString("server_time", ""));
        // The offset is computed against this moment's device clock. A later now() call applies it
        // without another network round trip.
        if (srvTime > 0) e.putLong("clock_offset", srvTime - System.currentTimeMillis());
        // 授权凭证
        if (d.has("grant")) Grant.save(e, d.optString("grant", ""));
        e.putLong("last_sync_millis", System.currentTimeMillis());
        e.apply();
        // Called after apply so that the new clock offset immediately raises last_known_millis.
        now();
    }

    /**
     * 注入并缓存离线激活码的到期。仅当本次到期时间更晚才新增/延长。
     * @return 注入后的实际到期
     */
    public long applyOfflineExpire(long newExpire) {
        // Equal or earlier expiries are ignored, so re-entering the same code changes nothing. A
        // longer code also stamps the current epoch, which exempts it from the server cap until
        // the epoch next changes.
        if (newExpire > expireMillis()) {
            SharedPreferences.Editor e = sp.edit();
            e.putLong("expire_millis", newExpire);
            e.putInt("offline_code_epoch", licenseEpoch());
            e.apply();
        }
        return effectiveExpireMillis();
    }

    /** 保存联系人 JSON 数组字符串 */
    public void saveContacts(Object adminsArray) {
        if (adminsArray == null) return;
        sp.edit().putString("contacts_json", adminsArray.toString()).apply();
    }

    public void logout() {
        // 只清账号与授权，保留联网时间、时钟校准与最高已知时间
        sp.edit()
                .remove("device_token").remove("user_id").remove("phone")
                .remove("is_vip").remove("expire_millis").remove("server_expire_millis")
                .remove("offline_code_epoch").remove("grant")
                .apply();
    }

    public void clear() {
        // Unlike logout, this also drops device_id and last_known_millis, so a new device id may
        // be generated and the forward-only clock restarts.
        sp.edit().clear().apply();
    }

    public String deviceId(Context c) {
        // The first result is cached, so later calls return the same id even if ANDROID_ID
        // changes.
        String v = sp.getString("device_id", "");
        if (!TextUtils.isEmpty(v)) return v;
        String aid = null;
        try {
            aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignore) {}
        if (TextUtils.isEmpty(aid) || "9774d56d682e549c".equals(aid)) {
            // 取不到或为已知的重复 ID 时，生成以 "A" 开头的随机 ID
            aid = "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        }
        sp.edit().putString("device_id", aid).apply();
        return aid;
    }

    public String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** 取存好的联系人，无则 null */
    public JSONArray contacts() {
        String j = contactsJson();
        if (TextUtils.isEmpty(j)) return null;
        // Returns null both when nothing is stored and when the stored text is not a JSON array.
        try { return new JSONArray(j); } catch (Exception e) { return null; }
    }
}
