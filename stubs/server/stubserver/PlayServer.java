/*
 * Requests to the publishing paths pass handleApi, which accepts only a bearer token that
 * handleToken issued. They then go to route, which copies a seeded app into a new edit. The
 * listing, uploadApk and track methods change only that copy, and a commit puts the copy back in
 * play_apps; db.json is saved after every API call that does not fail. Unlike the Google Play
 * Developer API, an edit found by its id is never refused for age, although expiryTimeSeconds is
 * reported when it is created.
 */
package stubserver;

// Stand-in replacement of the Google Play publishing API (design/SERVER.md §4.3), served by the same
// HttpServer as the app's server. It keeps apps, edits, listings, images, APKs and tracks for real
// in the tables play_apps and play_edits of db.json; the apps are seeds ("created by hand in the
// Play Console"), e.g. {"package_name":"com.my.app","default_language":"en-US","listings":{},
// "images":{},"apks":[],"tracks":{}}. Errors come as the API's JSON error with a reason.

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PlayServer {

    static final String API = "/androidpublisher/v3/applications/";
    static final String UPLOAD = "/upload/androidpublisher/v3/applications/";

    final StubServer stubServer;
    final Map<String, Long> tokens = new HashMap<>();

    PlayServer(StubServer stubServer) {
        this.stubServer = stubServer;
    }

    void register(HttpServer server) {
        server.createContext("/token", this::handleToken);
        server.createContext("/androidpublisher/", this::handleApi);
        server.createContext("/upload/androidpublisher/", this::handleApi);
        server.createContext("/playimages/", this::handleImage);
    }

    /** A failure answered as the API's error JSON. */
    static class PlayError extends Exception {
        final int code;
        final String reason;

        PlayError(int code, String reason) {
            super(reason);
            this.code = code;
            this.reason = reason;
        }
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    static void json(HttpExchange exchange, int code, Object answer) throws IOException {
        StubServer.send(exchange, code, "application/json; charset=utf-8", StubServer.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The OAuth JWT-bearer exchange: the assertion's payload needs iss, an androidpublisher scope and a future exp. */
    void handleToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.parseForm(new String(body(exchange), StandardCharsets.UTF_8));
        String[] parts = String.valueOf(form.get("assertion")).split("\\.");
        Map<String, Object> claims = null;
        try {
            // Only the payload part of the assertion is decoded and read; its signature is never
            // checked. Google's OAuth token endpoint, by contrast, rejects an assertion that is
            // not signed with the service account's key.
            claims = StubServer.GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {}.getType());
        } catch (RuntimeException e) {
            claims = null;
        }
        long now = System.currentTimeMillis() / 1000;
        if (claims == null || claims.get("iss") == null || !String.valueOf(claims.get("scope")).contains("androidpublisher")
                || StubServer.num(claims.get("exp")) <= now) {
            json(exchange, 400, StubServer.map("error", "invalid_grant", "error_description", "Invalid JWT"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, now + 3600);
        json(exchange, 200, StubServer.map("access_token", token, "token_type", "Bearer", "expires_in", 3600));
    }

    void handleImage(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/playimages/".length());
        File file = new File(stubServer.filesDir, "play/images/" + id);
        if (!StubServer.safe(id) || !file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    void handleApi(HttpExchange exchange) throws IOException {
        try {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expiry = tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (expiry == null || expiry <= System.currentTimeMillis() / 1000) {
                throw new PlayError(401, "authError");
            }
            String path = exchange.getRequestURI().getPath();
            boolean upload = path.startsWith(UPLOAD);
            String[] parts = path.substring(upload ? UPLOAD.length() : API.length()).split("/");
            Object answer = route(exchange.getRequestMethod(), parts, upload, body(exchange), exchange);
            stubServer.save();
            json(exchange, 200, answer);
        } catch (PlayError e) {
            Map<String, Object> error = StubServer.map("domain", "androidpublisher", "reason", e.reason, "message", e.reason);
            json(exchange, e.code, StubServer.map("error", StubServer.map("code", e.code, "message", e.reason, "errors", List.of(error))));
        } catch (Exception e) {
            e.printStackTrace();
            StubServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    Map<String, Object> app(String packageName) {
        for (Map<String, Object> app : stubServer.table("play_apps")) {
            if (packageName.equals(app.get("package_name"))) return app;
        }
        return null;
    }

    /** parts: pkg, "edits", [editId[:commit], resource...]. */
    @SuppressWarnings("unchecked")
    Object route(String method, String[] parts, boolean upload, byte[] body, HttpExchange exchange) throws Exception {
        String packageName = parts[0];
        if (parts.length < 2 || !parts[1].equals("edits")) throw new PlayError(404, "notFound");
        // A request of any method on .../edits creates an edit here, where the API reserves POST
        // for edits.insert. The API's edits.get, edits.delete and edits.validate are not served. A
        // request on .../edits/<id> with no resource answers notFound, and <id>:validate answers
        // editDeleted, because only the :commit suffix is stripped.
        if (parts.length == 2) {
            Map<String, Object> app = app(packageName);
            if (app == null) throw new PlayError(404, "applicationNotFound");
            String id = String.valueOf(stubServer.nextId());
            Map<String, Object> copy = StubServer.GSON.fromJson(StubServer.GSON.toJson(app), new TypeToken<Map<String, Object>>() {}.getType());
            stubServer.table("play_edits").add(StubServer.map("id", id, "package_name", packageName, "committed", false, "app", copy));
            return StubServer.map("id", id, "expiryTimeSeconds", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        }
        boolean commit = parts[2].endsWith(":commit");
        String editId = parts[2].replace(":commit", "");
        Map<String, Object> edit = null;
        for (Map<String, Object> row : stubServer.table("play_edits")) {
            if (editId.equals(row.get("id")) && packageName.equals(row.get("package_name"))) edit = row;
        }
        if (edit == null) throw new PlayError(404, "editDeleted");
        if (Boolean.TRUE.equals(edit.get("committed"))) throw new PlayError(400, "editAlreadyCommitted");
        Map<String, Object> app = (Map<String, Object>) edit.get("app");
        if (commit) {
            stubServer.table("play_apps").remove(app(packageName));
            stubServer.table("play_apps").add(app);
            edit.put("committed", true);
            return StubServer.map("id", editId);
        }
        String resource = parts.length > 3 ? parts[3] : "";
        switch (resource) {
            case "details":
                // Only defaultLanguage is answered, and a PUT or PATCH here changes nothing. The
                // API's app details also carry the contact email, phone and website and can be
                // updated.
                return StubServer.map("defaultLanguage", app.get("default_language"));
            case "listings":
                return listing(method, app, parts, upload, body, exchange);
            case "apks":
                if (upload) return uploadApk(app, packageName, body);
                return StubServer.map("apks", app.get("apks"));
            case "tracks":
                return track(method, app, parts[4], body);
            default:
                throw new PlayError(404, "notFound");
        }
    }

    @SuppressWarnings("unchecked")
    Object listing(String method, Map<String, Object> app, String[] parts, boolean upload, byte[] body, HttpExchange exchange) throws Exception {
        String language = parts[4];
        Map<String, Object> listings = (Map<String, Object>) app.computeIfAbsent("listings", absentKey -> new HashMap<>());
        if (parts.length > 5) {
            String key = language + "/" + parts[5];
            Map<String, Object> images = (Map<String, Object>) app.computeIfAbsent("images", absentKey -> new HashMap<>());
            List<Object> list = (List<Object>) images.computeIfAbsent(key, absentKey -> new ArrayList<>());
            if (!upload) return StubServer.map("images", list);
            String id = String.valueOf(stubServer.nextId());
            File file = new File(stubServer.filesDir, "play/images/" + id);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Map<String, Object> image = StubServer.map("id", id, "url", host + "playimages/" + id,
                    "sha1", digest("SHA-1", body), "sha256", digest("SHA-256", body));
            if (parts[5].equals("icon") || parts[5].equals("featureGraphic")) list.clear();
            list.add(image);
            return StubServer.map("image", image);
        }
        Map<String, Object> stored = (Map<String, Object>) listings.get(language);
        if (method.equals("GET")) {
            if (stored == null) throw new PlayError(404, "notFound");
            return stored;
        }
        Map<String, Object> sent = StubServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Object> result = method.equals("PATCH") && stored != null ? stored : new HashMap<>();
        result.putAll(sent == null ? Map.of() : sent);
        result.put("language", language);
        listings.put(language, result);
        return result;
    }

    /** Reads android:versionCode from the APK's manifest (the build stand-in writes it as text). */
    @SuppressWarnings("unchecked")
    Object uploadApk(Map<String, Object> app, String packageName, byte[] body) throws Exception {
        long versionCode = -1;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals("AndroidManifest.xml")) {
                    Matcher matcher = Pattern.compile("versionCode=\"(\\d+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    versionCode = matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
                }
            }
        }
        if (versionCode < 0) throw new PlayError(400, "apkInvalidFile");
        List<Object> apks = (List<Object>) app.computeIfAbsent("apks", absentKey -> new ArrayList<>());
        for (Object apk : apks) {
            if (StubServer.num(((Map<String, Object>) apk).get("versionCode")) == versionCode) throw new PlayError(403, "apkUpgradeVersionConflict");
        }
        File file = new File(stubServer.filesDir, "play/apks/" + packageName + "/" + versionCode + ".apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        Map<String, Object> apk = StubServer.map("versionCode", versionCode,
                "binary", StubServer.map("sha1", digest("SHA-1", body), "sha256", digest("SHA-256", body)));
        apks.add(apk);
        return apk;
    }

    @SuppressWarnings("unchecked")
    Object track(String method, Map<String, Object> app, String name, byte[] body) throws Exception {
        Map<String, Object> tracks = (Map<String, Object>) app.computeIfAbsent("tracks", absentKey -> new HashMap<>());
        if (method.equals("GET")) {
            Object stored = tracks.get(name);
            return stored != null ? stored : StubServer.map("track", name, "releases", new ArrayList<>());
        }
        Map<String, Object> track = StubServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {}.getType());
        List<Long> known = new ArrayList<>();
        for (Object apk : (List<Object>) app.getOrDefault("apks", List.of())) {
            known.add(StubServer.num(((Map<String, Object>) apk).get("versionCode")));
        }
        for (Object release : (List<Object>) track.getOrDefault("releases", List.of())) {
            for (Object code : (List<Object>) ((Map<String, Object>) release).getOrDefault("versionCodes", List.of())) {
                if (!known.contains(StubServer.num(code))) throw new PlayError(403, "apkVersionCodeNotFound");
            }
        }
        track.put("track", name);
        tracks.put(name, track);
        return track;
    }

    static String digest(String algorithm, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte digestByte : MessageDigest.getInstance(algorithm).digest(data)) {
            hex.append(String.format("%02x", digestByte));
        }
        return hex.toString();
    }
}
