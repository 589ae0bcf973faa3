/*
 * Turns server ISO-8601 timestamps into epoch milliseconds and gives 0 for blank or unparseable
 * text.
 */
package com.gardara.reader;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** 服务端时间（ISO-8601）解析。 */
public final class DateUtil {

    private DateUtil() {}

    /**
     * "2026-12-31T23:59:59+08:00"、"2026-12-31T15:59:59Z" 或带小数秒的同类写法 → 毫秒时间戳；
     * 空串或解析不了返回 0。小数秒忽略。
     */
    public static long parseIso(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        // The first run of fractional digits is cut out and a final Z becomes +00:00, so the XXX
        // pattern always sees a numeric offset and the result is in whole seconds.
        String v = s.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+00:00");
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            f.setLenient(false);
            return f.parse(v).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
