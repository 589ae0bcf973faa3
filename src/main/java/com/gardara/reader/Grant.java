/*
 * Reads and checks a server-issued grant kept in SharedPreferences. The text before the first dot
 * is base64url JSON, and the text after it is an HMAC-SHA256 of that first part's ASCII bytes.
 * load checks the signature, then decodes the body and accepts it only if device_id matches the
 * caller's; save stores the raw string without checks. validNow compares a time the caller
 * supplies with exp.
 */
package com.gardara.reader;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 服务端签发的授权凭证（绑定时下发，存于 "grant"）：
 * base64url(JSON{device_id, user_id, exp}) + "." + base64url(HMAC-SHA256(前段))。
 * 只认本机 device_id 的凭证；exp 为到期毫秒。
 */
public final class Grant {
    // HMAC 校验密钥
    private static final byte[] KEY =
            "YOUR_GRANT_HMAC_KEY".getBytes(StandardCharsets.UTF_8);
    private static final String PREF_KEY = "grant";
    /**
     * URL-safe alphabet with no padding and no line breaks, matching the token's format.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final int userId;
    private final long expMillis;

    private Grant(int userId, long expMillis) {
        this.userId = userId;
        this.expMillis = expMillis;
    }

    /** 读出并校验已存的凭证；没有、签名不对、格式不对或不是本机的都返回 null。 */
    public static Grant load(SharedPreferences sp, String deviceId) {
        String raw = sp.getString(PREF_KEY, "");
        int dot = raw.indexOf('.');
        // An absent token is an empty string, which gives -1, and a leading dot gives 0; both are
        // rejected.
        if (dot <= 0) return null;
        try {
            // The MAC covers the encoded text as stored, not the decoded JSON.
            byte[] body = raw.substring(0, dot).getBytes(StandardCharsets.US_ASCII);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] sig = Base64.decode(raw.substring(dot + 1), B64);
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(mac.doFinal(body), sig)) return null;
            JSONObject o = new JSONObject(new String(Base64.decode(body, B64), StandardCharsets.UTF_8));
            if (deviceId == null || !deviceId.equals(o.optString("device_id"))) return null;
            // Missing fields fall back to 0, so a token without exp fails validNow for any
            // positive time.
            return new Grant(o.optInt("user_id", 0), o.optLong("exp", 0));
        } catch (Exception e) {
            return null;
        }
    }

    /** 原样保存服务端下发的凭证，读取时再校验。 */
    public static void save(SharedPreferences.Editor e, String grant) {
        e.putString(PREF_KEY, grant == null ? "" : grant);
    }

    public int userId() {
        return userId;
    }

    /** 凭证在可信时间 now 时是否仍有效。 */
    public boolean validNow(long now) {
        // Expiry is exclusive: at now == exp the grant is no longer valid.
        return now < expMillis;
    }
}
