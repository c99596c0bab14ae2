package stubserver;

// Stand-in replacement of the app's server, for local runs and tests (design/SERVER.md §3).
// It answers the app's POST /api/<member> calls and serves public files with GET /<path>.
// State lives in <dataDir>/db.json ({"next_id":..., "tables":{...}}), files under
// <dataDir>/files and <dataDir>/public. JDK HttpServer and Gson only; one dispatcher thread.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

public class StubServer {

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().create();

    /** The three archives whose presence the file_seq flags state, in flag order. */
    static final String[] ARCHIVES = {"res_image.zip", "res_font.zip", "res_sound.zip"};

    /** The shared-view list members: owner (all, my, user, bookmark), order, and whether tag_text is required. */
    static final Map<String, String[]> VIEW_LISTS = new HashMap<>();
    static final Map<String, String[]> BLOCK_LISTS = new HashMap<>();

    static {
        String[][] lists = {{"getMyViewList", "my", "newest"}, {"getUserViewList", "user", "newest"},
                {"getRecentViewList", "all", "newest"}, {"getRecommendedViewList", "all", "downloads"},
                {"getTopRatedViewList", "all", "likes"}};
        for (String[] l : lists) {
            VIEW_LISTS.put(l[0], new String[]{l[1], l[2], "query"});
            VIEW_LISTS.put(l[0] + "ByTag", new String[]{l[1], l[2], "tag"});
        }
        VIEW_LISTS.put("getBookmarkedViews", new String[]{"bookmark", "bookmark", "query"});
        VIEW_LISTS.put("searchBookmarkedViews", new String[]{"bookmark", "bookmark", "tag"});
        String[][] blockLists = {{"getMyBlocks", "searchMyBlocksByTag", "my", "newest"},
                {"getUserBlocks", "searchUserBlocksByTag", "user", "newest"},
                {"getAllBlocks", "searchAllBlocksByTag", "all", "oldest"},
                {"getRecentBlocks", "searchRecentBlocksByTag", "all", "newest"},
                {"getPopularBlocks", "searchPopularBlocksByTag", "all", "likes"},
                {"getBookmarkedBlocks", "searchBookmarkedBlocks", "bookmark", "bookmark"}};
        for (String[] l : blockLists) {
            BLOCK_LISTS.put(l[0], new String[]{l[2], l[3], "query"});
            BLOCK_LISTS.put(l[1], new String[]{l[2], l[3], "tag"});
        }
    }

    final File dbFile;
    final File filesDir;
    final File publicDir;
    long nextId = 1;
    Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    boolean dirty;

    StubServer(File dataDir) throws IOException {
        dbFile = new File(dataDir, "db.json");
        filesDir = new File(dataDir, "files");
        publicDir = new File(dataDir, "public");
        if (dbFile.isFile()) {
            Map<String, Object> db = GSON.fromJson(Files.readString(dbFile.toPath()),
                    new TypeToken<Map<String, Object>>() {}.getType());
            if (db.get("next_id") != null) {
                nextId = Math.max(1, ((Number) db.get("next_id")).longValue());
            }
            if (db.get("tables") != null) {
                tables = GSON.fromJson(GSON.toJson(db.get("tables")),
                        new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
            }
        }
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        StubServer s = new StubServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", s::handleApi);
        server.createContext("/", s::handlePublic);
        new PlayServer(s).register(server);
        server.setExecutor(null);
        server.start();
        return server;
    }

    public static void main(String[] a) throws IOException {
        HttpServer server = start(Integer.parseInt(a[0]), new File(a.length > 1 ? a[1] : "server-data"));
        System.out.println(server.getAddress().getPort());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    void handleApi(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if (!name.equals("upload")) {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            dirty = false;
            Object answer = call(name, p, body);
            if (dirty) {
                save();
            }
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (answer instanceof File) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(((File) answer).toPath()));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    void handlePublic(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(publicDir, path);
        if (!ex.getRequestMethod().equals("GET") || path.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            String type = path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") ? "text/html" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 sends "Content-Length: 0"; 0 would mean chunked.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints. An answer of null is a 404; a File is sent as bytes.

    Object call(String name, Map<String, String> p, byte[] body) throws IOException {
        Map<String, Object> me = login(p);
        switch (name) {
            case "upload": return upload(me, p, body);
            case "download": return p.get("package_name") != null ? downloadPublished(me, p) : download(p);
            case "getSharedViewInfo": return detail(p, "view");
            case "getRelatedSharedViews": return related(p, "view");
            case "likeSharedView": return add("likes", me, p, "view");
            case "unlikeSharedView": return remove("likes", me, p, "view");
            case "isSharedViewLiked": return exists("likes", me, p, "view");
            case "addSharedView": return add("bookmarks", me, p, "view");
            case "removeSharedView": return remove("bookmarks", me, p, "view");
            case "isSharedViewAdded": return exists("bookmarks", me, p, "view");
            case "deleteSharedView": return deleteItem(me, p, "view", "shared_view");
            case "reportDownload": return countDownload(p, "view");
            case "getComments": return comments(p);
            case "postComment": return postComment(me, p);
            case "deleteComment": return deleteComment(me, p);
            case "registerView": return register(me, p, "view", "view_name", "shared_view");
            case "modifyView": return modify(me, p, "view", "view_name", "shared_view");
            case "getTagList": return tagList();
            case "getDetail": return detail(p, "block");
            case "getRelated": return related(p, "block");
            case "like": return add("likes", me, p, "block");
            case "unlike": return remove("likes", me, p, "block");
            case "isLiked": return exists("likes", me, p, "block");
            case "addBookmark": return add("bookmarks", me, p, "block");
            case "removeBookmark": return remove("bookmarks", me, p, "block");
            case "isBookmarked": return exists("bookmarks", me, p, "block");
            case "deleteSharedBlock": return deleteItem(me, p, "block", "shared_block");
            case "completeDownload": return countDownload(p, "block");
            case "registerBlock": return register(me, p, "block", "block_name", "shared_block");
            case "modifyBlock": return modify(me, p, "block", "block_name", "shared_block");
            case "fetchProjects": return fetchProjects(p);
            case "applyCompetition": return applyCompetition(me, p);
            case "requestUserInfo": return me == null ? map() : me;
            case "getLanguage": return languageRows(p);
            case "getUserLanguages": return userLanguages(p);
            case "requestLikeState": return languageLike(me, p, "state");
            case "addLike": return languageLike(me, p, "add");
            case "removeLike": return languageLike(me, p, "remove");
            case "registerDownload": return languageDownload(p);
            case "deleteMySharedLanguage": return deleteLanguage(me, p);
            case "modifyLanguage": return modifyLanguage(me, p);
            case "uploadLanguage": return uploadLanguage(me, p);
            case "requestPublishList": return publishList(me);
            case "publishProject": return publishProject(me, p);
            case "getKeyStoreInfo": return keyStoreInfo(me, p);
            case "uploadKeyStore": return uploadKeyStore(me, p);
            case "downloadKeyStore": return keyStoreFile(me, p);
            default:
                if (BLOCK_LISTS.containsKey(name)) {
                    return list(me, p, "block", "block_name", BLOCK_LISTS.get(name));
                }
                String[] list = VIEW_LISTS.get(name);
                return list == null ? null : list(me, p, "view", "view_name", list);
        }
    }

    /** Shared projects are seeded: rows of the projects table, their files in files/project/<url_id>/. */
    List<Map<String, Object>> fetchProjects(Map<String, String> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> project : table("projects")) {
            if (String.valueOf(project.get("url_id")).equals(params.get("url_id"))) {
                rows.add(project);
            }
        }
        return rows;
    }

    /** Enters the user's staged uploads for a seeded competition; a second entry replaces the first. */
    String applyCompetition(Map<String, Object> me, Map<String, String> params) throws IOException {
        if (me == null) return "access_denied";
        long competitionId = num(params.get("competition_id"), -1);
        boolean known = false;
        for (Map<String, Object> competition : table("competitions")) {
            known |= num(competition.get("competition_id")) == competitionId;
        }
        if (!known) return "not_exists";
        long userId = num(me.get("user_id"));
        Map<String, Object> entry = null;
        for (Map<String, Object> row : table("entries")) {
            if (num(row.get("competition_id")) == competitionId && num(row.get("user_id")) == userId) {
                entry = row;
            }
        }
        if (entry == null) {
            entry = map("competition_id", competitionId, "user_id", userId);
            table("entries").add(entry);
        }
        entry.put("youtube_url", params.get("youtube_url"));
        entry.put("reg_dt", now());
        dirty = true;
        File entryDir = new File(filesDir, "competition/" + competitionId + "/" + userId);
        entryDir.mkdirs();
        File[] staged = stageDir(me).listFiles();
        for (File file : staged == null ? new File[0] : staged) {
            Files.move(file.toPath(), new File(entryDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return "success";
    }

    Object upload(Map<String, Object> me, Map<String, String> p, byte[] body) throws IOException {
        String fileName = p.get("file_name");
        if (!safe(fileName)) return null;
        if (me == null) return "access_denied";
        File file = new File(stageDir(me), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return "success";
    }

    Object download(Map<String, String> p) {
        if (p.get("language_code") != null) {
            return languageFile(language(p.get("user_id"), p.get("language_code")));
        }
        String fileName = p.get("file_name");
        if (p.get("url_id") != null) {
            File projectFile = new File(filesDir, "project/" + p.get("url_id") + "/" + fileName);
            return safe(p.get("url_id")) && safe(fileName) && projectFile.isFile() ? projectFile : null;
        }
        if (p.get("shared_id") == null || !safe(fileName)) return null;
        File file = new File(filesDir, "item/" + num(p.get("shared_id"), -1) + "/" + fileName);
        return file.isFile() ? file : null;
    }

    List<Object> detail(Map<String, String> p, String kind) {
        Map<String, Object> item = item(p, kind);
        return item == null ? List.of() : List.of(out(item));
    }

    List<Object> related(Map<String, String> p, String kind) {
        Map<String, Object> item = item(p, kind);
        if (item == null) return new ArrayList<>();
        long userId = num(item.get("user_id"));
        return outAll(table("items").stream()
                .filter(r -> r != item && kind.equals(r.get("kind")) && num(r.get("user_id")) == userId)
                .sorted(Comparator.comparingLong(r -> -num(r.get("shared_id")))).limit(10).toList());
    }

    /** Likes and bookmarks: rows of (user_id, shared_id); bookmarks also carry an id for their order. */
    String add(String table, Map<String, Object> me, Map<String, String> p, String kind) {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(p, kind);
        if (item == null) return "fail";
        if (find(table, me, item) != null) return "already_exist";
        Map<String, Object> row = map("user_id", me.get("user_id"), "shared_id", item.get("shared_id"));
        if (table.equals("bookmarks")) {
            row.put("id", nextId());
        }
        table(table).add(row);
        dirty = true;
        return "success";
    }

    String remove(String table, Map<String, Object> me, Map<String, String> p, String kind) {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(p, kind);
        if (item == null) return "fail";
        Map<String, Object> row = find(table, me, item);
        if (row == null) return "not_exist";
        table(table).remove(row);
        dirty = true;
        return "success";
    }

    boolean exists(String table, Map<String, Object> me, Map<String, String> p, String kind) {
        Map<String, Object> item = item(p, kind);
        return me != null && item != null && find(table, me, item) != null;
    }

    Map<String, Object> find(String table, Map<String, Object> me, Map<String, Object> item) {
        long userId = num(me.get("user_id"));
        long sharedId = num(item.get("shared_id"));
        for (Map<String, Object> row : table(table)) {
            if (num(row.get("user_id")) == userId && num(row.get("shared_id")) == sharedId) return row;
        }
        return null;
    }

    String deleteItem(Map<String, Object> me, Map<String, String> p, String kind, String publicFolder)
            throws IOException {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(p, kind);
        if (item == null) return "fail";
        if (num(item.get("user_id")) != num(me.get("user_id"))) return "access_denied";
        long id = num(item.get("shared_id"));
        table("items").remove(item);
        for (String t : new String[]{"comments", "likes", "bookmarks"}) {
            table(t).removeIf(row -> num(row.get("shared_id")) == id);
        }
        delete(new File(filesDir, "item/" + id));
        delete(screenDir(publicFolder, id));
        dirty = true;
        return "success";
    }

    boolean countDownload(Map<String, String> p, String kind) {
        Map<String, Object> item = item(p, kind);
        if (item == null) return false;
        item.put("down_cnt", num(item.get("down_cnt")) + 1);
        dirty = true;
        return true;
    }

    List<Object> comments(Map<String, String> p) {
        long id = num(p.get("shared_id"), -1);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> c : table("comments")) {
            if (num(c.get("shared_id")) != id) continue;
            Map<String, Object> row = new LinkedHashMap<>(c);
            Map<String, Object> user = userById(num(c.get("user_id")));
            row.put("user_alias", user == null ? "" : user.get("user_alias"));
            row.put("level", user == null ? 1L : num(user.get("level")));
            rows.add(row);
        }
        return rows; // comments are stored in id order, so oldest first
    }

    String postComment(Map<String, Object> me, Map<String, String> p) {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(p, null);
        String text = p.get("comment");
        if (item == null || text == null || text.trim().isEmpty()) return "fail";
        table("comments").add(map("comment_id", nextId(), "shared_id", item.get("shared_id"),
                "user_id", me.get("user_id"), "comment", text, "reg_dt", now()));
        dirty = true;
        return "success";
    }

    String deleteComment(Map<String, Object> me, Map<String, String> p) {
        if (me == null) return "access_denied";
        long sharedId = num(p.get("shared_id"), -1);
        long commentId = num(p.get("comment_id"), -1);
        for (Map<String, Object> c : table("comments")) {
            if (num(c.get("comment_id")) == commentId && num(c.get("shared_id")) == sharedId) {
                Map<String, Object> item = item(p, null);
                long myId = num(me.get("user_id"));
                boolean uploader = item != null && num(item.get("user_id")) == myId;
                if (num(c.get("user_id")) != myId && !uploader) return "access_denied";
                table("comments").remove(c);
                dirty = true;
                return "success";
            }
        }
        return "not_exists";
    }

    String register(Map<String, Object> me, Map<String, String> p, String kind, String nameKey, String publicFolder)
            throws IOException {
        if (me == null) return "access_denied";
        if (p.get(nameKey) == null) return "fail";
        long id = nextId();
        Map<String, Object> item = map("shared_id", id, "kind", kind, "user_id", me.get("user_id"),
                "screens", new ArrayList<String>(), "down_cnt", 0L, "reg_dt", now());
        setFields(item, p, nameKey);
        addScreens(item, p, publicFolder);
        moveStaged(me, item);
        table("items").add(item);
        dirty = true;
        return "success";
    }

    String modify(Map<String, Object> me, Map<String, String> p, String kind, String nameKey, String publicFolder)
            throws IOException {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(p, kind);
        if (item == null) return "fail";
        if (num(item.get("user_id")) != num(me.get("user_id"))) return "access_denied";
        long id = num(item.get("shared_id"));
        setFields(item, p, nameKey);
        @SuppressWarnings("unchecked")
        List<Object> screens = (List<Object>) item.get("screens");
        String removed = p.get("remove_screen_seq");
        if (removed != null) {
            for (String screen : removed.split(",")) {
                screen = screen.trim();
                if (safe(screen) && screens.remove(screen)) {
                    new File(screenDir(publicFolder, id), screen).delete();
                }
            }
        }
        addScreens(item, p, publicFolder);
        moveStaged(me, item);
        dirty = true;
        return "success";
    }

    /** Copies the shared fields that are present in the request; tags arrive as Gson JSON text. */
    void setFields(Map<String, Object> item, Map<String, String> p, String nameKey) {
        for (String key : new String[]{nameKey, "short_desc", "long_desc", "file_seq"}) {
            if (p.get(key) != null) {
                item.put(key, p.get(key));
            } else {
                item.putIfAbsent(key, key.equals("file_seq") ? "000" : "");
            }
        }
        List<Object> tags = null;
        if (p.get("tags") != null) {
            try {
                tags = GSON.fromJson(p.get("tags"), new TypeToken<List<Object>>() {}.getType());
            } catch (RuntimeException e) {
                tags = new ArrayList<>(List.of(p.get("tags")));
            }
        }
        if (tags != null || !item.containsKey("tags")) {
            item.put("tags", tags == null ? new ArrayList<>() : tags);
        }
        item.put("upd_dt", now());
    }

    /** Saves screen1 … screenN (Base64 PNG) as the next free numbers: (highest existing + 1).png on. */
    void addScreens(Map<String, Object> item, Map<String, String> p, String publicFolder) throws IOException {
        @SuppressWarnings("unchecked")
        List<Object> screens = (List<Object>) item.get("screens");
        long highest = 0;
        for (Object screen : screens) {
            highest = Math.max(highest, num(String.valueOf(screen).replace(".png", ""), 0));
        }
        File dir = screenDir(publicFolder, num(item.get("shared_id")));
        for (int k = 1; p.get("screen" + k) != null; k++) {
            String name = (++highest) + ".png";
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), Base64.getDecoder().decode(p.get("screen" + k).trim()));
            screens.add(name);
        }
    }

    List<Object> tagList() {
        Map<String, Long> counts = new HashMap<>();
        for (Map<String, Object> item : table("items")) {
            for (Object tag : tags(item)) {
                counts.merge(String.valueOf(tag), 1L, Long::sum);
            }
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            rows.add(map("tag_text", e.getKey(), "tag_cnt", e.getValue()));
        }
        return rows;
    }

    /** spec = {owner, order, filter}: owner all / my / user / bookmark; order newest / likes / downloads / bookmark. */
    List<Object> list(Map<String, Object> me, Map<String, String> p, String kind, String nameKey, String[] spec) {
        String owner = spec[0];
        String order = spec[1];
        if ((owner.equals("my") || owner.equals("bookmark")) && me == null) return new ArrayList<>();
        String tag = p.get("tag_text");
        if (spec[2].equals("tag")) {
            if (tag == null || tag.isEmpty()) return new ArrayList<>();
            tag = tag.startsWith("#") ? tag.substring(1) : tag;
        }
        String query = p.get("query") == null ? "" : p.get("query").toLowerCase();
        long ownerId = owner.equals("user") ? num(p.get("user_id"), -1) : me == null ? -1 : num(me.get("user_id"));
        Map<Long, Long> bookmarkIds = new HashMap<>();
        for (Map<String, Object> b : table("bookmarks")) {
            if (num(b.get("user_id")) == ownerId) {
                bookmarkIds.put(num(b.get("shared_id")), num(b.get("id")));
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : table("items")) {
            long id = num(item.get("shared_id"));
            boolean ownerOk = owner.equals("all") || (owner.equals("bookmark") ? bookmarkIds.containsKey(id)
                    : num(item.get("user_id")) == ownerId);
            boolean filterOk = spec[2].equals("tag") ? tags(item).contains(tag)
                    : query.isEmpty() || searchText(item, nameKey).contains(query);
            if (kind.equals(item.get("kind")) && ownerOk && filterOk) {
                found.add(item);
            }
        }
        // Highest first by the order's key, then newest first.
        ToLongFunction<Map<String, Object>> key = order.equals("likes") ? r -> count("likes", num(r.get("shared_id")))
                : order.equals("downloads") ? r -> num(r.get("down_cnt"))
                : order.equals("bookmark") ? r -> bookmarkIds.get(num(r.get("shared_id")))
                : order.equals("oldest") ? r -> -num(r.get("shared_id")) : r -> 0;
        found.sort(Comparator.comparingLong(key).thenComparingLong(r -> num(r.get("shared_id"))).reversed());
        int start = (int) Math.min(found.size(), Math.max(0, num(p.get("row_start"), 0)));
        long unit = num(p.get("row_unit"), -1);
        int end = unit < 0 ? found.size() : (int) Math.min(found.size(), start + unit);
        return outAll(found.subList(start, end));
    }

    // ---------------------------------------------------------------------------------------------
    // Language packs: items of kind "language", one per (user_id, language_code); the pack's file
    // is item/<shared_id>/strings.xml, sent as Base64 text in file_data.

    Map<String, Object> language(String userId, String languageCode) {
        long id = num(userId, -1);
        for (Map<String, Object> item : table("items")) {
            if ("language".equals(item.get("kind")) && num(item.get("user_id")) == id
                    && item.get("language_code").equals(languageCode)) {
                return item;
            }
        }
        return null;
    }

    File languageFile(Map<String, Object> item) {
        if (item == null) {
            return null;
        }
        File file = new File(filesDir, "item/" + num(item.get("shared_id")) + "/strings.xml");
        return file.isFile() ? file : null;
    }

    List<Object> languageRows(Map<String, String> p) {
        Map<String, Object> item = language(p.get("user_id"), p.get("language_code"));
        return item == null ? List.of() : List.of(out(item));
    }

    List<Object> userLanguages(Map<String, String> p) {
        long userId = num(p.get("user_id"), -1);
        return outAll(table("items").stream()
                .filter(item -> "language".equals(item.get("kind")) && num(item.get("user_id")) == userId)
                .sorted(Comparator.comparingLong(item -> -num(item.get("shared_id")))).toList());
    }

    /** The like rules of the items, on the pack of (uploader_id, language_code); a missing like is "not_exists". */
    Object languageLike(Map<String, Object> me, Map<String, String> p, String action) {
        Map<String, String> byId = languageParams(p, language(p.get("uploader_id"), p.get("language_code")));
        if (action.equals("state")) {
            return exists("likes", me, byId, "language");
        }
        if (action.equals("add")) {
            return add("likes", me, byId, "language");
        }
        String answer = remove("likes", me, byId, "language");
        return answer.equals("not_exist") ? "not_exists" : answer;
    }

    boolean languageDownload(Map<String, String> p) {
        return countDownload(languageParams(p, language(p.get("user_id"), p.get("language_code"))), "language");
    }

    String deleteLanguage(Map<String, Object> me, Map<String, String> p) throws IOException {
        Map<String, Object> item = language(p.get("user_id"), p.get("language_code"));
        if (me != null && item == null) {
            return "fail";
        }
        String answer = deleteItem(me, languageParams(p, item), "language", "shared_language");
        return answer.equals("success") ? "delete_success" : answer;
    }

    String modifyLanguage(Map<String, Object> me, Map<String, String> p) throws IOException {
        if (me == null) {
            return "access_denied";
        }
        Map<String, Object> item = language(p.get("user_id"), p.get("language_code"));
        if (item == null) {
            return "modify_fail";
        }
        if (num(item.get("user_id")) != num(me.get("user_id"))) {
            return "access_denied";
        }
        setLanguage(item, p);
        return "modify_success";
    }

    /** A new pack of the login user; a second upload of the same code is refused (modify updates it). */
    String uploadLanguage(Map<String, Object> me, Map<String, String> p) throws IOException {
        if (me == null) {
            return "access_denied";
        }
        String languageCode = p.get("language_code");
        if (languageCode == null || languageCode.isEmpty()) {
            return "fail";
        }
        if (language(String.valueOf(me.get("user_id")), languageCode) != null) {
            return "already_exist";
        }
        Map<String, Object> item = map("shared_id", nextId(), "kind", "language", "user_id", me.get("user_id"),
                "language_code", languageCode, "down_cnt", 0L, "reg_dt", now());
        setLanguage(item, p);
        table("items").add(item);
        return "upload_success";
    }

    /** Sets version, description, upd_dt, the file and its file_size. */
    void setLanguage(Map<String, Object> item, Map<String, String> p) throws IOException {
        byte[] file = Base64.getDecoder().decode(p.getOrDefault("file_data", "").trim());
        File dest = new File(filesDir, "item/" + num(item.get("shared_id")) + "/strings.xml");
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), file);
        item.put("version", p.getOrDefault("version", ""));
        item.put("description", p.getOrDefault("description", ""));
        item.put("file_size", (long) file.length);
        item.put("upd_dt", now());
        dirty = true;
    }

    /** The request with the pack's shared_id, for the item rules (none when there is no pack). */
    static Map<String, String> languageParams(Map<String, String> p, Map<String, Object> item) {
        Map<String, String> byId = new HashMap<>(p);
        byId.put("shared_id", item == null ? "-1" : String.valueOf(num(item.get("shared_id"))));
        return byId;
    }

    // Publishing: the user's published apps and their signing key stores

    List<Object> publishList(Map<String, Object> me) {
        if (me == null) return new ArrayList<>();
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> row : table("publishes")) {
            if (num(row.get("user_id")) == num(me.get("user_id"))) mine.add(row);
        }
        mine.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("update_dt")))
                .thenComparingLong(r -> num(r.get("publish_id"))).reversed());
        return new ArrayList<>(mine);
    }

    Map<String, Object> publishOf(Map<String, Object> me, String packageName) {
        for (Map<String, Object> row : table("publishes")) {
            if (num(row.get("user_id")) == num(me.get("user_id")) && String.valueOf(packageName).equals(row.get("package_name"))) {
                return row;
            }
        }
        return null;
    }

    /** Finds or creates the user's publish of package_name, moves the staged files to it, shows its icon. */
    String publishProject(Map<String, Object> me, Map<String, String> p) throws IOException {
        if (me == null) return "access_denied";
        if (!safe(p.get("package_name"))) return "fail";
        Map<String, Object> row = publishOf(me, p.get("package_name"));
        if (row == null) {
            row = map("publish_id", nextId(), "user_id", me.get("user_id"), "package_name", p.get("package_name"));
            table("publishes").add(row);
        }
        row.put("app_name", p.get("app_name"));
        row.put("ver_code", num(p.get("ver_code"), 0));
        row.put("ver_name", p.get("ver_name"));
        row.put("sketchware_ver", num(p.get("sketchware_ver"), 0));
        row.put("update_dt", now());
        long id = num(row.get("publish_id"));
        File dest = new File(filesDir, "publish/" + id);
        dest.mkdirs();
        File[] staged = stageDir(me).listFiles();
        for (File f : staged == null ? new File[0] : staged) {
            Files.move(f.toPath(), new File(dest, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File icon = new File(dest, "icon.png");
        if (icon.isFile()) {
            File shown = new File(screenDir("project/images", id), "icon.png");
            shown.getParentFile().mkdirs();
            Files.copy(icon.toPath(), shown.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        dirty = true;
        return "success";
    }

    Object downloadPublished(Map<String, Object> me, Map<String, String> p) {
        Map<String, Object> row = me == null ? null : publishOf(me, p.get("package_name"));
        if (row == null || !safe(p.get("file_name"))) return null;
        File file = new File(filesDir, "publish/" + num(row.get("publish_id")) + "/" + p.get("file_name"));
        return file.isFile() ? file : null;
    }

    Map<String, Object> keyStore(Map<String, Object> me, Map<String, String> p) {
        for (Map<String, Object> row : table("keystores")) {
            if (me != null && num(row.get("user_id")) == num(me.get("user_id")) && String.valueOf(p.get("package_name")).equals(row.get("package_name"))) {
                return row;
            }
        }
        return null;
    }

    Map<String, Object> keyStoreInfo(Map<String, Object> me, Map<String, String> p) {
        Map<String, Object> row = keyStore(me, p);
        return row == null ? map() : map("package_name", row.get("package_name"), "password", row.get("password"));
    }

    String uploadKeyStore(Map<String, Object> me, Map<String, String> p) throws IOException {
        if (me == null) return "access_denied";
        if (!safe(p.get("package_name")) || p.get("keystore") == null) return "fail";
        Map<String, Object> row = keyStore(me, p);
        if (row == null) {
            row = map("user_id", me.get("user_id"), "package_name", p.get("package_name"));
            table("keystores").add(row);
        }
        row.put("password", p.get("password"));
        File file = new File(filesDir, "keystore/" + num(me.get("user_id")) + "/" + p.get("package_name"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getDecoder().decode(p.get("keystore").trim()));
        dirty = true;
        return "success";
    }

    Object keyStoreFile(Map<String, Object> me, Map<String, String> p) {
        if (keyStore(me, p) == null) return null;
        return new File(filesDir, "keystore/" + num(me.get("user_id")) + "/" + p.get("package_name"));
    }

    // ---------------------------------------------------------------------------------------------
    // Data helpers

    /** The user named by login_id, created on first sight; null without a login_id. */
    Map<String, Object> login(Map<String, String> p) {
        String loginId = p.get("login_id");
        if (loginId == null || loginId.isEmpty()) return null;
        for (Map<String, Object> user : table("users")) {
            if (loginId.equals(user.get("login_id"))) return user;
        }
        // The same user_id as the app's LoginSession derives from the login_id.
        Map<String, Object> user = map("user_id", (long) (loginId.hashCode() & 0x7fffffff), "login_id", loginId,
                "user_alias", loginId, "level", 1L, "reg_dt", now());
        table("users").add(user);
        dirty = true;
        return user;
    }

    Map<String, Object> userById(long userId) {
        for (Map<String, Object> user : table("users")) {
            if (num(user.get("user_id")) == userId) return user;
        }
        return null;
    }

    /** The item named by shared_id; of the given kind unless kind is null. */
    Map<String, Object> item(Map<String, String> p, String kind) {
        long id = num(p.get("shared_id"), -1);
        for (Map<String, Object> item : table("items")) {
            if (num(item.get("shared_id")) == id) return kind == null || kind.equals(item.get("kind")) ? item : null;
        }
        return null;
    }

    /** An item row as sent: the stored keys plus uploader_id, user_alias, like_cnt and comment_cnt. */
    Map<String, Object> out(Map<String, Object> item) {
        Map<String, Object> row = new LinkedHashMap<>(item);
        Map<String, Object> user = userById(num(item.get("user_id")));
        row.put("uploader_id", item.get("user_id"));
        row.put("user_alias", user == null ? "" : user.get("user_alias"));
        row.put("like_cnt", count("likes", num(item.get("shared_id"))));
        row.put("comment_cnt", count("comments", num(item.get("shared_id"))));
        return row;
    }

    List<Object> outAll(List<Map<String, Object>> items) {
        return new ArrayList<>(items.stream().map(this::out).toList());
    }

    static List<?> tags(Map<String, Object> item) {
        return item.get("tags") instanceof List ? (List<?>) item.get("tags") : List.of();
    }

    /** What a query is looked for in, lower case: the name, the descriptions and the tags. */
    static String searchText(Map<String, Object> item, String nameKey) {
        StringBuilder text = new StringBuilder();
        for (Object part : new Object[]{item.get(nameKey), item.get("short_desc"), item.get("long_desc")}) {
            text.append(part).append('\n');
        }
        for (Object tag : tags(item)) {
            text.append(tag).append('\n');
        }
        return text.toString().toLowerCase();
    }

    long count(String table, long sharedId) {
        return table(table).stream().filter(r -> num(r.get("shared_id")) == sharedId).count();
    }

    List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    long nextId() {
        dirty = true;
        return nextId++;
    }

    void save() throws IOException {
        Map<String, Object> db = map("next_id", nextId, "tables", tables);
        dbFile.getParentFile().mkdirs();
        Files.writeString(dbFile.toPath(), GSON.toJson(db));
    }

    File stageDir(Map<String, Object> me) {
        return new File(filesDir, "stage/" + num(me.get("user_id")));
    }

    File screenDir(String publicFolder, long id) {
        return new File(publicDir, publicFolder + "/" + (id % 10) + "/" + id);
    }

    /** Moves the user's staged uploads into the item's folder, then drops the archives its file_seq flags 0. */
    void moveStaged(Map<String, Object> me, Map<String, Object> item) throws IOException {
        File dest = new File(filesDir, "item/" + num(item.get("shared_id")));
        dest.mkdirs();
        File[] staged = stageDir(me).listFiles();
        for (File f : staged == null ? new File[0] : staged) {
            Files.move(f.toPath(), new File(dest, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String fileSeq = String.valueOf(item.get("file_seq"));
        for (int i = 0; i < ARCHIVES.length; i++) {
            if (i < fileSeq.length() && fileSeq.charAt(i) == '0') {
                new File(dest, ARCHIVES[i]).delete();
            }
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A file name from a request is used only as a last path segment. */
    static boolean safe(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("..");
    }

    static long num(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : num(v == null ? null : v.toString(), -1);
    }

    static long num(String v, long fallback) {
        try {
            return v == null ? fallback : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
