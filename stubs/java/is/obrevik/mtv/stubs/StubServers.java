package is.obrevik.mtv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-ins for the outside parties the app talks to, on https://127.0.0.1:443, told apart by
 * the Host header: YouTube (playlist pages with continuations, watch pages, the player
 * stylesheet), the lists server (mtv-lists.example), the update server (updates.example) and the
 * player page (wantmymtv.org, files in stubs/page). Answers are made from the input files in one
 * folder (youtube.json, lists.json, page.json, update.json, player.css; player.html, player.js and
 * redirects.json for the update server where it has them) and one APK file, read at
 * each request. The JVM reaches it through the settings in pom.xml (hosts file, trust store).
 */
public final class StubServers {
    /** Videos per playlist page, so that a longer playlist pages. */
    static final int PAGE = 100;
    static final String API_KEY = "stub-innertube-key";
    private HttpsServer server;

    /**
     * Starts the stand-ins once per JVM (each Robolectric sandbox loads this class anew, so the
     * inputs live in system properties); later calls point the running ones at new inputs.
     */
    public static synchronized void start(File dir, File apk) throws Exception {
        System.setProperty("stubs.input", dir.getPath());
        System.setProperty("stubs.apk", apk.getPath());
        if (System.getProperties().putIfAbsent("stubs.listening", "true") == null) new StubServers().listen();
    }

    void listen() throws Exception {
        String password = System.getProperty("stubs.password", "obrevik-stubs");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.dir", "target/stubs"), "server.p12"))) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
        } catch (BindException e) {
            throw new IOException("127.0.0.1:443 is taken (the stand-ins already running?)", e);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    private static File input(String name) { return new File(System.getProperty("stubs.input", "stubs/sample"), name); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            switch (host) {
                case "www.youtube.com": case "youtube.com": youtube(exchange, path); break;
                case "mtv-lists.example": lists(exchange, path); break;
                case "updates.example": updates(exchange, path); break;
                case "wantmymtv.org": page(exchange, path); break;
                default: send(exchange, 404, "text/plain", "Unknown host\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // --- YouTube ---

    private void youtube(HttpExchange exchange, String path) throws Exception {
        JSONObject input = json("youtube.json");
        JSONObject playlists = input.optJSONObject("playlists"), videos = input.optJSONObject("videos");
        String query = exchange.getRequestURI().getRawQuery();
        if ("GET".equals(exchange.getRequestMethod()) && "/playlist".equals(path)) {
            String id = parameter(query, "list");
            JSONArray list = playlists == null || id == null ? null : playlists.optJSONArray(id);
            if (list == null) { notFound(exchange); return; }
            JSONObject data = new JSONObject().put("contents", new JSONObject().put("twoColumnBrowseResultsRenderer",
                new JSONObject().put("tabs", new JSONArray().put(new JSONObject().put("tabRenderer", new JSONObject().put("content",
                    new JSONObject().put("sectionListRenderer", new JSONObject().put("contents", new JSONArray().put(
                        new JSONObject().put("itemSectionRenderer", new JSONObject().put("contents", new JSONArray().put(
                            new JSONObject().put("playlistVideoListRenderer", new JSONObject().put("contents", items(id, list, 0)))))))))))))));
            // The page carries ytInitialData nested only down to the first page of items, and a
            // ytcfg call with just the API key and a fixed client version.
            String html = "<!DOCTYPE html><html><head><script>var ytInitialData = " + data + ";</script>"
                + "<script>ytcfg.set({\"INNERTUBE_API_KEY\":" + JSONObject.quote(API_KEY)
                + ",\"INNERTUBE_CLIENT_VERSION\":\"2.20261216.01.00\"});</script></head><body></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(exchange.getRequestMethod()) && "/youtubei/v1/browse".equals(path)) {
            if (!API_KEY.equals(parameter(query, "key"))) { send(exchange, 403, "text/plain", new byte[0]); return; }
            String token = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("continuation");
            // Tokens here are plain "playlist:offset" text, unlike YouTube's opaque continuation
            // tokens; the offset must be one to six digits or the answer is 400.
            String[] parts = token.split(":");
            JSONArray list = parts.length == 2 && playlists != null ? playlists.optJSONArray(parts[0]) : null;
            if (list == null || !parts[1].matches("\\d{1,6}")) { send(exchange, 400, "text/plain", new byte[0]); return; }
            JSONObject response = new JSONObject().put("onResponseReceivedActions", new JSONArray().put(new JSONObject()
                .put("appendContinuationItemsAction", new JSONObject().put("continuationItems", items(parts[0], list, Integer.parseInt(parts[1]))))));
            send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && "/watch".equals(path)) {
            String id = parameter(query, "v");
            JSONObject video = videos == null || id == null ? null : videos.optJSONObject(id);
            if (video == null) { notFound(exchange); return; }
            JSONObject response = new JSONObject().put("videoDetails", new JSONObject().put("videoId", id).put("title", video.optString("title")));
            JSONObject audio = new JSONObject();
            if (video.has("loudnessDb")) audio.put("loudnessDb", video.getDouble("loudnessDb"));
            response.put("playerConfig", new JSONObject().put("audioConfig", audio));
            // The player response has only videoDetails (id and title) and
            // playerConfig.audioConfig, with loudnessDb only when the input has it; none of the
            // streaming data or other fields of YouTube's watch page.
            String html = "<!DOCTYPE html><html><body><script>var ytInitialPlayerResponse = " + response + ";var meta = {};</script></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/s/player/") && path.endsWith(".css")) {
            // Every player stylesheet path gets the same player.css, whatever player version the
            // path names.
            send(exchange, 200, "text/css; charset=utf-8", Files.readAllBytes(input("player.css").toPath()));
        } else notFound(exchange);
    }

    /** One page of playlistVideoRenderer items from offset, with a continuation while more remain. */
    private static JSONArray items(String playlist, JSONArray list, int offset) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(list.length(), offset + PAGE); i++) {
            JSONObject video = list.getJSONObject(i);
            // Each item carries only videoId, a one-run title and a one-run byline; YouTube's
            // items also hold thumbnails, lengths and more.
            out.put(new JSONObject().put("playlistVideoRenderer", new JSONObject().put("videoId", video.getString("id"))
                .put("title", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", video.optString("title")))))
                .put("shortBylineText", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", video.optString("author")))))));
        }
        if (offset + PAGE < list.length()) out.put(new JSONObject().put("continuationItemRenderer", new JSONObject().put("continuationEndpoint",
            new JSONObject().put("continuationCommand", new JSONObject().put("token", playlist + ":" + (offset + PAGE))))));
        return out;
    }

    // --- Lists server ---

    private void lists(HttpExchange exchange, String path) throws Exception {
        File file = input("lists.json");
        if (!"/api/mtv/lists.json".equals(path) || !file.isFile()) { notFound(exchange); return; }
        byte[] body = Files.readAllBytes(file.toPath());
        String tag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 32) + "\"";
        exchange.getResponseHeaders().set("ETag", tag);
        if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1); return;
        }
        send(exchange, 200, "application/json", body);
    }

    // --- Update server ---

    private void updates(HttpExchange exchange, String path) throws Exception {
        File file = new File(System.getProperty("stubs.apk"));
        // redirects.json, where given, maps a path (with its query) to a Location to answer 302 with.
        String query = exchange.getRequestURI().getRawQuery(), asked = path + (query == null ? "" : "?" + query);
        JSONObject moved = input("redirects.json").isFile() ? json("redirects.json") : new JSONObject();
        if (moved.has(asked)) {
            exchange.getResponseHeaders().set("Location", moved.getString(asked));
            send(exchange, 302, "text/plain", new byte[0]);
        } else if ("/mtv/latest.json".equals(path)) {
            JSONObject info = json("update.json");
            byte[] bytes = Files.readAllBytes(file.toPath());
            info.put("sizeBytes", bytes.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("apkUrl", "https://updates.example/mtv/releases/" + file.getName());
            send(exchange, 200, "application/json", info.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/mtv/releases/" + file.getName())) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        } else notFound(exchange);
    }

    // --- Player page ---

    private void page(HttpExchange exchange, String path) throws Exception {
        if ("/database.js".equals(path)) {
            String script = "window.PAGE_DATABASE = " + json("page.json") + ";\n";
            send(exchange, 200, "application/javascript; charset=utf-8", script.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"/player.html".equals(path) && !"/player.js".equals(path)) { notFound(exchange); return; }
        // The input folder may hold its own copy of the page's files.
        File file = input(path.substring(1)).isFile() ? input(path.substring(1)) : new File("stubs/page" + path);
        send(exchange, 200, path.endsWith(".js") ? "application/javascript; charset=utf-8" : "text/html; charset=utf-8",
            Files.readAllBytes(file.toPath()));
    }

    // --- Helpers ---

    private JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(input(name).toPath()), StandardCharsets.UTF_8));
    }

    private static String parameter(String query, String name) throws Exception {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** Runs the stand-ins alone: StubServers [input folder] [apk]; defaults stubs/sample and the build's sample APK. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/sample");
        File apk = new File(args.length > 1 ? args[1] : System.getProperty("stubs.dir", "target/stubs") + "/obrevik-mtv-0.28.apk");
        start(dir, apk);
        System.out.println("Stand-ins on https://127.0.0.1:443 (www.youtube.com, mtv-lists.example, updates.example, wantmymtv.org) from " + dir);
        Thread.currentThread().join();
    }
}
