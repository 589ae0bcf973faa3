// Replacement for the reader app's servers (Api's app server and the site that serves the ad config
// and the APK), which can't be had here: JDK only, on com.sun.net.httpserver.
// Run: java stubs/server/ReaderServer.java [port] [data dir, default stubs/server]
// Accounts are kept in memory; grades, contacts, catalog, ad config and update info are the JSON
// files beside it (or a test's replacement of one), the sample book pack is zipped from packs/g3a,
// the APK file is files/.
// The licence endpoints (bind, sync, reward) always refuse.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReaderServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String REFUSED = "{\"ok\":false,\"msg\":\"授权服务暂不可用，本机未能激活\"}";

    private final HttpServer http;
    private final Path dir;
    private final byte[] samplePack;
    /** Data files given in place of those in dir, by name (a test's other server answers). */
    public final Map<String, String> replaced = new ConcurrentHashMap<>();
    /** phone → password of the registered accounts. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();

    public ReaderServer(Path dir, int port) throws IOException {
        this.dir = dir;
        samplePack = zip(dir.resolve("packs/g3a"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReaderServer s = new ReaderServer(Path.of(args.length > 1 ? args[1] : "stubs/server"), port);
        System.out.println("Replacement server on " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/api/grades": json(ex, 200, data("grades.json", ex)); break;
                case "/api/admins_contact": json(ex, 200, data("contacts.json", ex)); break;
                case "/api/app/books": json(ex, 200, data("catalog.json", ex)); break;
                case "/api/app/update": json(ex, 200, data("update.json", ex)); break;
                case "/api/app/ads": json(ex, 200, data("ads.json", ex)); break;
                case "/api/register": register(ex, body); break;
                case "/api/login": login(ex, body); break;
                case "/api/app/bind": case "/api/app/sync": case "/api/app/reward": json(ex, 403, REFUSED); break;
                case "/packs/g3a.zip": send(ex, samplePack, "application/zip"); break;
                default:
                    Path f = dir.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
                    if (path.startsWith("/files/") && Files.isRegularFile(f)) {
                        send(ex, Files.readAllBytes(f), "application/vnd.android.package-archive");
                    } else {
                        json(ex, 404, "{\"ok\":false,\"msg\":\"没有这个接口\"}");
                    }
            }
        }
    }

    private void register(HttpExchange ex, String body) throws IOException {
        String phone = field(body, "phone"), pwd = field(body, "password");
        if (phone.isEmpty() || pwd.isEmpty()) {
            json(ex, 400, "{\"ok\":false,\"msg\":\"手机号和密码不能为空\"}");
        } else if (accounts.putIfAbsent(phone, pwd) != null) {
            json(ex, 409, "{\"ok\":false,\"msg\":\"该手机号已注册，请直接登录\"}");
        } else {
            json(ex, 200, session());
        }
    }

    private void login(HttpExchange ex, String body) throws IOException {
        String pwd = accounts.get(field(body, "phone"));
        if (pwd == null || !pwd.equals(field(body, "password"))) {
            json(ex, 400, "{\"ok\":false,\"msg\":\"手机号或密码错误\"}");
        } else {
            json(ex, 200, session());
        }
    }

    private static String session() {
        return "{\"ok\":true,\"session\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
    }

    /** A data file; relative catalog urls ("url":"/...") get this server's own address. */
    private String data(String name, HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String s = replaced.containsKey(name) ? replaced.get(name) : Files.readString(dir.resolve(name));
        return s.replace("\"url\":\"/", "\"url\":\"" + base + "/");
    }

    /** A string field of the JSON request body, "" when absent. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static void json(HttpExchange ex, int code, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** A file, with HEAD and single Range requests (206). */
    private static void send(HttpExchange ex, byte[] all, String type) throws IOException {
        int from = 0, to = all.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        int len = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        ex.getResponseBody().write(all, from, len);
    }

    /** Zips a folder, entry names relative to it. */
    private static byte[] zip(Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Path f : files) {
                z.putNextEntry(new ZipEntry(root.relativize(f).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }
}
