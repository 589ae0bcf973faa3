/*
 * Asynchronous JSON-over-HTTP client: post and get delegate to call, which runs the request on a
 * shared pool of three threads, turns the response or exception into a Result and posts it to the
 * main thread. doPost and doGet open a connection to BASE_URL plus path, read picks the normal or
 * error stream and throws HttpError for status 400 and up, and human turns exceptions into
 * user-facing text, preferring the server's msg.
 */
package com.gardara.reader;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 统一的 HTTP 异步客户端。
 *
 *  - 所有请求走固定线程池（3 个线程）。
 *  - 回调全部 post 到主线程。
 *  - 每次请求返回 ok/code/msg 三段式 Result，错误把 HTTP code 也带出来。
 *
 * 返回约定: {ok:boolean, msg, ...data}
 */
public final class Api {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final int TIMEOUT = 10_000;
    /**
     * Read once at class load from the system property reader.api; path is appended as given, so
     * it must bring its own leading separator.
     */
    private static final String BASE_URL = System.getProperty("reader.api", "https://app-server.example");

    private Api() {}

    public interface Callback { void onDone(Result r); }

    public static final class Result {
        /** body.ok 为 true */
        public boolean ok;
        /** HTTP 状态码；网络层异常时为 0 */
        public int code;
        /** 服务端 msg 或客户端翻译后的人话 */
        public String msg = "";
        /** 完整响应体，出错时为 null */
        public JSONObject data;
        /** 401/403 视为授权失效 */
        public boolean authFail() { return code == 401 || code == 403; }
    }

    // ---------- 入口 ----------

    /** 发一次 POST，回调在主线程。 */
    public static void post(String path, JSONObject body, Callback cb) {
        call("POST", path, body, cb);
    }

    /** 发一次 GET。 */
    public static void get(String path, Callback cb) {
        call("GET", path, null, cb);
    }

    /**
     * Any method other than "GET" is sent as POST, and body is ignored for GET; Result.code stays
     * 0 on success because only the HttpError branch sets it.
     */
    public static void call(String method, String path, JSONObject body, Callback cb) {
        POOL.execute(() -> {
            Result r = new Result();
            try {
                JSONObject resp;
                if ("GET".equals(method)) resp = doGet(path);
                else                      resp = doPost(path, body);
                // ok defaults to false, so a 200 response like {"msg":"x"} gives ok=false, msg "x"
                // and data set.
                r.ok   = resp.optBoolean("ok", false);
                r.msg  = resp.optString("msg", "");
                r.data = resp;
            } catch (HttpError httpErr) {
                r.ok   = false;
                r.code = httpErr.code;
                r.msg  = human(httpErr);
            } catch (Exception e) {
                r.ok   = false;
                r.msg  = human(e);
            }
            // The callback is always posted, success or failure, and a null cb is skipped on the
            // main thread.
            UI.post(() -> { if (cb != null) cb.onDone(r); });
        });
    }

    // ---------- 底层 I/O ----------

    private static JSONObject doPost(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            // A null body is sent as "{}".
            byte[] payload = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so multi-byte text is
            // declared correctly.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream os = conn.getOutputStream();
            os.write(payload); os.flush(); os.close();
            return read(conn);
        } finally {
            // disconnect runs only after read has consumed the whole response.
            conn.disconnect();
        }
    }

    private static JSONObject doGet(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static JSONObject read(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        // The error stream can be null, in which case the raw body is treated as empty.
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String raw = is == null ? "" : readAll(is);
        // 错误响应保留原始 body，交给 human() 解析
        if (code >= 400) throw new HttpError(code, raw);
        // An empty or non-JSON 2xx body throws here, which call's generic catch turns into a
        // failed Result through human.
        return new JSONObject(raw);
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** HTTP >= 400 的包装，把 code 和原始 body 一起带出去。 */
    static final class HttpError extends Exception {
        final int code; final String body;
        HttpError(int code, String body) { super("HTTP " + code + " " + body); this.code = code; this.body = body; }
    }

    // ---------- 错误翻译 ----------

    private static String human(Throwable e) {
        if (e instanceof HttpError) {
            HttpError he = (HttpError) e;
            // 优先用服务端返回的 msg
            String body = bodyMsg(he.body);
            // For example a 401 with body {"msg":"expired"} returns "expired", while a 401 with an
            // empty body falls through to the login text.
            if (body != null && !body.isEmpty()) return body;
            if (he.code == 401) return "登录已失效，请重新登录";
            if (he.code == 403) return "账号不可用，请联系管理员";
            // Any other status, such as 500 with a non-JSON body, yields the generic text with its
            // code.
            return "请求被拒绝（HTTP " + he.code + "）";
        }
        if (e instanceof SocketTimeoutException) return "连接超时，请检查网络后重试";
        if (e instanceof UnknownHostException || e instanceof ConnectException) return "连不上服务器，请检查网络";
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return "网络异常，请稍后重试";
        if (m.startsWith("HTTP 4")) return "请求被拒绝（" + m + "）";
        // Other exceptions pass their own message through unchanged.
        return m;
    }

    private static String bodyMsg(String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(body);
            // A missing msg gives "", which human treats the same as null and replaces with its
            // own text.
            return o.optString("msg", "");
        } catch (Exception ignore) {
            return null;
        }
    }
}
