/*
 * Checks the licence rules kept by LicenseStore, DateUtil, LicenseCodec and Grant, mostly by
 * feeding server replies or writing preference keys directly and then reading back what the store
 * reports. The @Before method builds each test's store and a handle on the "license" preferences
 * from the Robolectric application. Several tests set keys such as license_epoch,
 * last_sync_millis, expire_millis or offline_code_enabled by hand, so their assertions only hold
 * while the store reads those same key names. Times are counted in whole days of milliseconds and
 * rounded down to a whole second wherever they pass through ISO text.
 */
package com.gardara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the licence state rests on: clock, expiry, offline window, grant, codes, dates. */
public class LicenceRulesTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private LicenseStore store;
    private SharedPreferences sp;

    @Before
    public void store() {
        Context app = RuntimeEnvironment.getApplication();
        store = new LicenseStore(app);
        // The tests write this file directly to set up states a server reply would otherwise
        // produce.
        sp = app.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /**
     * Formats time as second-precision UTC text with a literal Z, the form saveFromServer is given
     * here; milliseconds are dropped, which is why the tests round now down to a whole second
     * before comparing.
     */
    private static String iso(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    /**
     * Sends a reply holding only an expiry and an epoch, so each call in the expiry tests changes
     * just those two values.
     */
    private void sync(String expireAt, int epoch) throws Exception {
        store.saveFromServer(new JSONObject().put("expire_at", expireAt).put("license_epoch", epoch));
    }

    @Test
    public void isoTimesParseWithOffsetOrZoneAndAnythingElseIsZero() {
        long t = 1798732799000L; // 2026-12-31 15:59:59 UTC
        // The offset form is eight hours ahead of UTC, so 23:59:59+08:00 and 15:59:59Z name the
        // same instant, and the fractional form must still give t, not t + 123.
        assertEquals(t, DateUtil.parseIso("2026-12-31T23:59:59+08:00"));
        assertEquals(t, DateUtil.parseIso("2026-12-31T15:59:59Z"));
        assertEquals(t, DateUtil.parseIso("2026-12-31T15:59:59.123456Z"));
        // Empty text, null, a thirteenth month and non-date text must all yield 0 rather than
        // throw.
        assertEquals(0, DateUtil.parseIso(""));
        assertEquals(0, DateUtil.parseIso(null));
        assertEquals(0, DateUtil.parseIso("2026-13-01T00:00:00Z"));
        assertEquals(0, DateUtil.parseIso("明天"));
    }

    @Test
    public void activationCodesAreRefusedForLengthSpellingAndSignature() {
        // Each row pairs a refused code with the exact message parseEx must throw: the short code
        // fails on length, the grouped digits on spelling, and the well-formed letters on
        // validity.
        String[][] cases = {
                {"ABCD", "激活码应为 20 位，当前只有 4 位，请核对后重输"},
                {"0000-0000-0000-0000-0001", "激活码格式不对，请核对后重输"},
                {"OOOO-OOOO-OOOO-OOOO-OOOO", "激活码无效，请核对后重输，或联系客服确认"},
        };
        for (String[] c : cases) {
            try {
                LicenseCodec.parseEx(c[0], 7);
                // AssertionError is an Error, not an Exception, so it skips the catch below and
                // fails the test instead of being compared as a message.
                throw new AssertionError(c[0] + " accepted");
            } catch (Exception e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void grantIsRefusedWhenMissingMalformedOrNotSignedByTheServer() {
        // Read first so the grant body below names this device; with user 7 and an expiry of
        // Long.MAX_VALUE, only the signature part is left to decide.
        String device = store.deviceId();
        assertNull(Grant.load(sp, device));
        SharedPreferences.Editor e = sp.edit();
        Grant.save(e, "not-a-grant");
        e.commit();
        assertNull(Grant.load(sp, device));

        // URL-safe, unpadded, single-line Base64, the encoding of both halves of a body.signature
        // token.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String body = Base64.encodeToString(("{\"device_id\":\"" + device + "\",\"user_id\":7,\"exp\":"
                + Long.MAX_VALUE + "}").getBytes(StandardCharsets.UTF_8), flags);
        e = sp.edit();
        Grant.save(e, body + "." + Base64.encodeToString(new byte[32], flags));
        // A day of paid time is saved too, so expiry alone cannot explain a false isValid.
        e.putLong("expire_millis", System.currentTimeMillis() + DAY).commit();
        assertNull(store.grant());
        assertFalse(store.isValid());
    }

    @Test
    public void trustedClockNeverRunsBackAndTakesTheServersTime() throws Exception {
        long ahead = System.currentTimeMillis() + DAY;
        // A stored last-known time a day ahead of the wall clock must win: now() may not report
        // less than it.
        sp.edit().putLong("last_known_millis", ahead).commit();
        assertEquals(ahead, store.now());

        store.saveFromServer(new JSONObject().put("server_time", iso(System.currentTimeMillis() + 2 * DAY)));
        // Half a day of slack instead of an exact value, since the ISO text drops milliseconds and
        // real time passes between calls.
        assertTrue(store.now() > ahead + DAY / 2);
    }

    @Test
    public void expiryOnlyGrowsWithinAnEpochAndIsReplacedOnANewOne() throws Exception {
        // Rounded down so the round trip through iso() and back gives exactly the same
        // milliseconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        sync(iso(now + 10 * DAY), 1);
        assertEquals(now + 10 * DAY, store.expireMillis());
        // Same epoch with an earlier expiry: 10 days stays; a later 20 days then replaces it.
        sync(iso(now + 5 * DAY), 1);
        assertEquals(now + 10 * DAY, store.expireMillis());
        sync(iso(now + 20 * DAY), 1);
        assertEquals(now + 20 * DAY, store.expireMillis());
        // A new epoch replaces even with an earlier time, 20 days down to 5; an empty expire_at on
        // epoch 3 yields 0.
        sync(iso(now + 5 * DAY), 2);
        assertEquals(now + 5 * DAY, store.expireMillis());
        sync("", 3);
        assertEquals(0, store.expireMillis());
    }

    @Test
    public void offlineCodeOnlyExtendsAndIsCappedByTheServerOnceItsEpochIsOld() throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        sync(iso(now + 10 * DAY), 1);
        // An offline code only extends: 3 days is below the synced 10, so 10 stays; 30 days raises
        // it to 30.
        assertEquals(now + 10 * DAY, store.applyOfflineExpire(now + 3 * DAY));
        assertEquals(now + 30 * DAY, store.applyOfflineExpire(now + 30 * DAY));
        // Raising the stored epoch to 2 leaves the offline extension behind, so the effective
        // expiry falls back to the server's 10 days.
        sp.edit().putInt("license_epoch", 2).commit();
        assertEquals(now + 10 * DAY, store.effectiveExpireMillis());
    }

    @Test
    public void offlineWindowCountsFromTheLastSync() {
        // With no sync recorded, offlineDays is -1 and the window is closed.
        assertEquals(-1, store.offlineDays());
        assertFalse(store.withinOfflineWindow());
        // Three and a half days since the last sync count as 3 whole days, inside the window, with
        // nothing overdue.
        sp.edit().putLong("last_sync_millis", System.currentTimeMillis() - 3 * DAY - DAY / 2).commit();
        assertEquals(3, store.offlineDays());
        assertTrue(store.withinOfflineWindow());
        assertEquals(0, store.offlineOverdueMillis());
        // Switching offline codes off closes the window even at 3 days.
        sp.edit().putBoolean("offline_code_enabled", false).commit();
        assertFalse(store.withinOfflineWindow());
        sp.edit().putLong("last_sync_millis", System.currentTimeMillis() - 8 * DAY).commit();
        // At eight days without a sync, overdue time must be positive.
        assertTrue(store.offlineOverdueMillis() > 0);
    }

    @Test
    public void logoutClearsTheAccountButKeepsTheDeviceAndClock() throws Exception {
        String device = store.deviceId();
        // Phone, user id and a day of expiry set up an account; logout must clear all three while
        // the device id and the sync time survive.
        store.saveFromServer(new JSONObject().put("phone", "13900000003").put("user_id", 7)
                .put("expire_at", iso(System.currentTimeMillis() + DAY)));
        store.logout();
        assertEquals(device, store.deviceId());
        assertEquals("", store.phone());
        assertEquals(0, store.userId());
        assertEquals(0, store.expireMillis());
        assertTrue(store.lastSyncMillis() > 0);
    }
}
