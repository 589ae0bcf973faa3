/*
 * Decodes 20-character offline activation codes locally, with no network, into an expiry time and
 * an anonymous flag. A code is 12 bytes written in Crockford Base32. Bytes 0–3 hold the user
 * field, bytes 4–5 hold a day count, bytes 6–7 are covered by the check only, and bytes 8–11 are
 * the first four bytes of an HMAC-SHA256 over bytes 0–7. parseEx normalizes the code, decodes it,
 * re-encodes it to reject malformed input, then checks the MAC, the account and the expiry in that
 * order.
 */
package com.gardara.reader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** 离线兑换码格式（仅本地解码，不连网）：有效期 Base32 + HMAC-SHA256 校验。 */
public final class LicenseCodec {
    // HMAC 校验密钥
    private static final byte[] KEY =
            "YOUR_LICENSE_HMAC_KEY".getBytes(StandardCharsets.UTF_8);
    /**
     * This is the int sign bit, so an anonymous user field reads as a negative int and can never
     * equal a real userId.
     */
    public static final int ANON_FLAG = 0x80000000; // 匿名离线码标志位：不绑定账号
    private static final String ALPHA = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"; // Crockford Base32
    private static final long EPOCH_2000_UTC = 946684800000L;
    private static final long END_OF_DAY = 86399000L;  // 当天结束 23:59:59（有效期截至该日）

    private LicenseCodec() {
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        return raw.toUpperCase()
                .replace("-", "").replace(" ", "").replace("　", "")
                .replace('O', '0').replace('I', '1').replace('L', '1').replace('U', 'V');
    }

    /**
     * Concatenates 8 bits per byte and emits one ALPHA character per 5 bits, padding the last
     * group with zeros on the right. For example, 12 bytes are 96 bits, which gives 19 full groups
     * plus one 1-bit group padded to 5, so 20 characters.
     */
    static String encode(byte[] bytes) {
        StringBuilder bits = new StringBuilder();
        for (byte value : bytes) {
            String binary = Integer.toBinaryString(value & 0xff);
            while (binary.length() < 8) binary = "0" + binary;
            bits.append(binary);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 5) {
            String part = bits.substring(i, Math.min(i + 5, bits.length()));
            while (part.length() < 5) part = part + "0";
            out.append(ALPHA.charAt(Integer.parseInt(part, 2)));
        }
        return out.toString();
    }

    /**
     * Characters missing from ALPHA are skipped, and whole bytes are cut from the 5-bit stream. 20
     * characters give 100 bits, which is 12 bytes, and the last 4 bits are dropped.
     */
    static byte[] decode(String code) {
        StringBuilder bits = new StringBuilder();
        for (char c : normalize(code).toCharArray()) {
            int index = ALPHA.indexOf(c);
            if (index < 0) continue;
            String binary = Integer.toBinaryString(index);
            while (binary.length() < 5) binary = "0" + binary;
            bits.append(binary);
        }
        byte[] out = new byte[bits.length() / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return out;
    }

    public static long parse(String code, int userId) throws Exception {
        return parseEx(code, userId).expireMillis;
    }

    public static final class Parsed {
        public final long expireMillis;
        public final boolean anonymous;

        Parsed(long expireMillis, boolean anonymous) {
            this.expireMillis = expireMillis;
            this.anonymous = anonymous;
        }
    }

    public static Parsed parseEx(String code, int userId) throws Exception {
        String raw = normalize(code);
        if (raw.length() != 20) {
            throw new Exception("激活码应为 20 位，当前只有 " + raw.length() + " 位，请核对后重输");
        }
        byte[] packed = decode(raw);
        // Copying to 12 bytes zero-pads when skipped characters left fewer bits. Re-encoding must
        // then reproduce the input exactly, which rejects invalid characters and nonzero trailing
        // padding bits.
        byte[] data = Arrays.copyOf(packed, 12);
        if (!encode(data).equals(raw)) {
            throw new Exception("激活码格式不对，请核对后重输");
        }

        byte[] body = Arrays.copyOfRange(data, 0, 8);
        byte[] sig = Arrays.copyOfRange(data, 8, 12);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        if (!Arrays.equals(Arrays.copyOf(mac.doFinal(body), 4), sig)) {
            throw new Exception("激活码无效，请核对后重输，或联系客服确认");
        }

        // A non-anonymous code must match the caller's userId exactly; an anonymous code skips
        // this check.
        int userField = ByteBuffer.wrap(body, 0, 4).getInt();
        boolean anonymous = (userField & ANON_FLAG) != 0;
        if (!anonymous && userField != userId) {
            throw new Exception("这个激活码属于别的账号");
        }
        // The 2-byte day count is read unsigned (0–65535). The expiry is the last second of that
        // day after the epoch constant; for example, days = 10 gives EPOCH + 10 × 86400000 +
        // 86399000 ms.
        int days = ByteBuffer.wrap(body, 4, 2).getShort() & 0xffff;
        long expire = EPOCH_2000_UTC + (long) days * 86400000L + END_OF_DAY;
        return new Parsed(expire, anonymous);
    }

    /**
     * Formats a valid-length code as five hyphen-separated groups of four, such as
     * XXXX-XXXX-XXXX-XXXX-XXXX. Any other length comes back normalized but ungrouped.
     */
    public static String pretty(String code) {
        String raw = normalize(code);
        if (raw.length() != 20) return raw;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 20; i += 4) {
            if (i > 0) out.append('-');
            out.append(raw, i, i + 4);
        }
        return out.toString();
    }
}
