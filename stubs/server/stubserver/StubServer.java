/*
 * Each API request first resolves its user from login_id, creating that user on first sight. The
 * request is then dispatched by member name in call. db.json is written only when some step set
 * the dirty flag, which handleApi clears before each call. Uploads are staged in a per-user
 * folder, and the call that registers an item, a competition entry or a publish moves them into
 * that record's folder. Views, blocks, more-blocks and language packs all share the items table,
 * keyed by shared_id; the likes, bookmarks and comments tables point at that key.
 */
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
        for (String[] list : lists) {
            VIEW_LISTS.put(list[0], new String[]{list[1], list[2], "query"});
            VIEW_LISTS.put(list[0] + "ByTag", new String[]{list[1], list[2], "tag"});
        }
        VIEW_LISTS.put("getBookmarkedViews", new String[]{"bookmark", "bookmark", "query"});
        VIEW_LISTS.put("searchBookmarkedViews", new String[]{"bookmark", "bookmark", "tag"});
        String[][] blockLists = {{"getMyBlocks", "searchMyBlocksByTag", "my", "newest"},
                {"getUserBlocks", "searchUserBlocksByTag", "user", "newest"},
                {"getAllBlocks", "searchAllBlocksByTag", "all", "newest"},
                {"getRecentBlocks", "searchRecentBlocksByTag", "all", "newest"},
                {"getPopularBlocks", "searchPopularBlocksByTag", "all", "likes"},
                {"getBookmarkedBlocks", "searchBookmarkedBlocks", "bookmark", "bookmark"}};
        for (String[] list : blockLists) {
            BLOCK_LISTS.put(list[0], new String[]{list[2], list[3], "query"});
            BLOCK_LISTS.put(list[1], new String[]{list[2], list[3], "tag"});
        }
    }

    /** The search members of every kind: kind, name key, owner, order and filter as in list(). */
    static final Map<String, String[]> COLLECTION_LISTS = new HashMap<>();

    static {
        String[][] kinds = {{"Views", "view", "view_name"}, {"Blocks", "block", "block_name"},
                {"MoreBlocks", "more_block", "block_name"}};
        for (String[] kind : kinds) {
            COLLECTION_LISTS.put("search" + kind[0], new String[]{kind[1], kind[2], "all", "search", "query"});
            COLLECTION_LISTS.put("search" + kind[0] + "ByTag", new String[]{kind[1], kind[2], "all", "newest", "tag"});
        }
    }
    /** The competition terms page shipped with this server (paths are from the repository root). */
    static final File TERMS_PAGE = new File("stubs/server/terms_competition.html");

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
            Map<String, Object> database = GSON.fromJson(Files.readString(dbFile.toPath()),
                    new TypeToken<Map<String, Object>>() {}.getType());
            if (database.get("next_id") != null) {
                nextId = Math.max(1, ((Number) database.get("next_id")).longValue());
            }
            if (database.get("tables") != null) {
                tables = GSON.fromJson(GSON.toJson(database.get("tables")),
                        new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
            }
        }
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        StubServer stubServer = new StubServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", stubServer::handleApi);
        server.createContext("/", stubServer::handlePublic);
        new PlayServer(stubServer).register(server);
        server.setExecutor(null);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "server-data"));
        System.out.println(server.getAddress().getPort());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    void handleApi(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if (!name.equals("upload")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            dirty = false;
            Object answer = call(name, params, body);
            if (dirty) {
                save();
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (answer instanceof File) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(((File) answer).toPath()));
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
        }
    }

    void handlePublic(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(publicDir, path);
        if (path.equals("/terms_competition.html") && !file.isFile()) {
            file = TERMS_PAGE;
        }
        if (!exchange.getRequestMethod().equals("GET") || path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String type = path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") ? "text/html" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 sends "Content-Length: 0"; 0 would mean chunked.
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int equalsIndex = pair.indexOf('=');
            String key = equalsIndex < 0 ? pair : pair.substring(0, equalsIndex);
            String value = equalsIndex < 0 ? "" : pair.substring(equalsIndex + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints. An answer of null is a 404; a File is sent as bytes.

    Object call(String name, Map<String, String> params, byte[] body) throws IOException {
        Map<String, Object> me = login(params);
        switch (name) {
            case "upload": return upload(me, params, body);
            case "download": return params.get("package_name") != null ? downloadPublished(me, params) : download(params);
            case "getMoreBlockDetail": return detail(params, "more_block");
            case "getMoreBlockComments": return comments(params);
            case "getRelatedMoreBlocks": return related(params, "more_block");
            case "likeMoreBlock": return add("likes", me, params, "more_block");
            case "unlikeMoreBlock": return remove("likes", me, params, "more_block");
            case "isMoreBlockLiked": return exists("likes", me, params, "more_block");
            case "installMoreBlock": return add("bookmarks", me, params, "more_block");
            case "uninstallMoreBlock": return remove("bookmarks", me, params, "more_block");
            case "isMoreBlockInstalled": return exists("bookmarks", me, params, "more_block");
            case "postMoreBlockComment": return postComment(me, params);
            case "deleteMoreBlockComment": return deleteComment(me, params);
            case "deleteSharedMoreBlock": return deleteItem(me, params, "more_block", "shared_more_block");
            case "reportMoreBlockDownload": return countDownload(params, "more_block");
            case "uploadCollection": return register(me, params, "more_block", "block_name", "shared_more_block");
            case "updateCollection": return modify(me, params, "more_block", "block_name", "shared_more_block");
            case "getMyMoreBlocks": return moreBlockList(me, params, "my", "newest", "query");
            case "getUserMoreBlocks": return moreBlockList(me, params, "user", "newest", "query");
            case "getRecentMoreBlocks": return moreBlockList(me, params, "all", "newest", "query");
            case "getRecommendedMoreBlocks": return moreBlockList(me, params, "all", "downloads", "query");
            case "getPopularMoreBlocks": return moreBlockList(me, params, "all", "likes", "query");
            case "getBookmarkedMoreBlocks": return moreBlockList(me, params, "bookmark", "bookmark", "query");
            case "searchMyMoreBlocksByTag": return moreBlockList(me, params, "my", "newest", "tag");
            case "searchUserMoreBlocksByTag": return moreBlockList(me, params, "user", "newest", "tag");
            case "searchRecentMoreBlocksByTag": return moreBlockList(me, params, "all", "newest", "tag");
            case "searchRecommendedMoreBlocksByTag": return moreBlockList(me, params, "all", "downloads", "tag");
            case "searchPopularMoreBlocksByTag": return moreBlockList(me, params, "all", "likes", "tag");
            case "searchBookmarkedMoreBlocks": return moreBlockList(me, params, "bookmark", "bookmark", "tag");
            case "getSharedViewInfo": return detail(params, "view");
            case "getRelatedSharedViews": return related(params, "view");
            case "likeSharedView": return add("likes", me, params, "view");
            case "unlikeSharedView": return remove("likes", me, params, "view");
            case "isSharedViewLiked": return exists("likes", me, params, "view");
            case "addSharedView": return add("bookmarks", me, params, "view");
            case "removeSharedView": return remove("bookmarks", me, params, "view");
            case "isSharedViewAdded": return exists("bookmarks", me, params, "view");
            case "deleteSharedView": return deleteItem(me, params, "view", "shared_view");
            case "reportDownload": return countDownload(params, "view");
            case "getComments": return comments(params);
            case "postComment": return postComment(me, params);
            case "deleteComment": return deleteComment(me, params);
            case "registerView": return register(me, params, "view", "view_name", "shared_view");
            case "modifyView": return modify(me, params, "view", "view_name", "shared_view");
            case "getTagList": return tagList();
            case "getDetail": return detail(params, "block");
            case "getRelated": return related(params, "block");
            case "like": return add("likes", me, params, "block");
            case "unlike": return remove("likes", me, params, "block");
            case "isLiked": return exists("likes", me, params, "block");
            case "addBookmark": return add("bookmarks", me, params, "block");
            case "removeBookmark": return remove("bookmarks", me, params, "block");
            case "isBookmarked": return exists("bookmarks", me, params, "block");
            case "deleteSharedBlock": return deleteItem(me, params, "block", "shared_block");
            case "completeDownload": return countDownload(params, "block");
            case "registerBlock": return register(me, params, "block", "block_name", "shared_block");
            case "modifyBlock": return modify(me, params, "block", "block_name", "shared_block");
            case "fetchProjects": return fetchProjects(params);
            case "applyCompetition": return applyCompetition(me, params);
            case "requestUserInfo": return me == null ? map() : me;
            case "getLanguage": return languageRows(params);
            case "getUserLanguages": return userLanguages(params);
            case "requestLikeState": return languageLike(me, params, "state");
            case "addLike": return languageLike(me, params, "add");
            case "removeLike": return languageLike(me, params, "remove");
            case "registerDownload": return languageDownload(params);
            case "deleteMySharedLanguage": return deleteLanguage(me, params);
            case "modifyLanguage": return modifyLanguage(me, params);
            case "uploadLanguage": return uploadLanguage(me, params);
            // No purchase or account passes: the replacement never confirms a subscription.
            case "verifyPurchase":
            case "getSubscriptionStatus":
                return "not_subscribed";
            case "requestPublishList": return publishList(me);
            case "publishProject": return publishProject(me, params);
            case "getKeyStoreInfo": return keyStoreInfo(me, params);
            case "uploadKeyStore": return uploadKeyStore(me, params);
            case "downloadKeyStore": return keyStoreFile(me, params);
            default:
                if (BLOCK_LISTS.containsKey(name)) {
                    return list(me, params, "block", "block_name", BLOCK_LISTS.get(name));
                }
                String[] list = VIEW_LISTS.get(name);
                String[] collection = COLLECTION_LISTS.get(name);
                if (collection != null) {
                    return list(me, params, collection[0], collection[1], new String[]{collection[2], collection[3], collection[4]});
                }
                return list == null ? null : list(me, params, "view", "view_name", list);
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

    /** Enters the user's staged uploads for a competition of db.json's competitions table; a second entry replaces the first. */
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

    Object upload(Map<String, Object> me, Map<String, String> params, byte[] body) throws IOException {
        String fileName = params.get("file_name");
        if (!safe(fileName)) return null;
        if (me == null) return "access_denied";
        File file = new File(stageDir(me), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return "success";
    }

    Object download(Map<String, String> params) {
        if (params.get("language_code") != null) {
            return languageFile(language(params.get("user_id"), params.get("language_code")));
        }
        String fileName = params.get("file_name");
        if (params.get("url_id") != null) {
            File projectFile = new File(filesDir, "project/" + params.get("url_id") + "/" + fileName);
            return safe(params.get("url_id")) && safe(fileName) && projectFile.isFile() ? projectFile : null;
        }
        if (params.get("shared_id") == null || !safe(fileName)) return null;
        File file = new File(filesDir, "item/" + num(params.get("shared_id"), -1) + "/" + fileName);
        return file.isFile() ? file : null;
    }

    List<Object> detail(Map<String, String> params, String kind) {
        Map<String, Object> item = item(params, kind);
        return item == null ? List.of() : List.of(out(item));
    }

    List<Object> related(Map<String, String> params, String kind) {
        Map<String, Object> item = item(params, kind);
        if (item == null) return new ArrayList<>();
        long userId = num(item.get("user_id"));
        return outAll(table("items").stream()
                .filter(row -> row != item && kind.equals(row.get("kind")) && num(row.get("user_id")) == userId)
                .sorted(Comparator.comparingLong(row -> -num(row.get("shared_id")))).limit(10).toList());
    }

    /** Likes and bookmarks: rows of (user_id, shared_id); bookmarks also carry an id for their order. */
    String add(String table, Map<String, Object> me, Map<String, String> params, String kind) {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(params, kind);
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

    String remove(String table, Map<String, Object> me, Map<String, String> params, String kind) {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(params, kind);
        if (item == null) return "fail";
        Map<String, Object> row = find(table, me, item);
        if (row == null) return "not_exist";
        table(table).remove(row);
        dirty = true;
        return "success";
    }

    boolean exists(String table, Map<String, Object> me, Map<String, String> params, String kind) {
        Map<String, Object> item = item(params, kind);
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

    String deleteItem(Map<String, Object> me, Map<String, String> params, String kind, String publicFolder)
            throws IOException {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(params, kind);
        if (item == null) return "fail";
        if (num(item.get("user_id")) != num(me.get("user_id"))) return "access_denied";
        long id = num(item.get("shared_id"));
        table("items").remove(item);
        for (String tableName : new String[]{"comments", "likes", "bookmarks"}) {
            table(tableName).removeIf(row -> num(row.get("shared_id")) == id);
        }
        delete(new File(filesDir, "item/" + id));
        delete(screenDir(publicFolder, id));
        dirty = true;
        return "success";
    }

    boolean countDownload(Map<String, String> params, String kind) {
        Map<String, Object> item = item(params, kind);
        if (item == null) return false;
        item.put("down_cnt", num(item.get("down_cnt")) + 1);
        dirty = true;
        return true;
    }

    List<Object> comments(Map<String, String> params) {
        long id = num(params.get("shared_id"), -1);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> comment : table("comments")) {
            if (num(comment.get("shared_id")) != id) continue;
            Map<String, Object> row = new LinkedHashMap<>(comment);
            Map<String, Object> user = userById(num(comment.get("user_id")));
            row.put("user_alias", user == null ? "" : user.get("user_alias"));
            row.put("level", user == null ? 1L : num(user.get("level")));
            rows.add(row);
        }
        return rows; // comments are stored in id order, so oldest first
    }

    String postComment(Map<String, Object> me, Map<String, String> params) {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(params, null);
        String text = params.get("comment");
        if (item == null || text == null || text.trim().isEmpty()) return "fail";
        table("comments").add(map("comment_id", nextId(), "shared_id", item.get("shared_id"),
                "user_id", me.get("user_id"), "comment", text, "reg_dt", now()));
        dirty = true;
        return "success";
    }

    String deleteComment(Map<String, Object> me, Map<String, String> params) {
        if (me == null) return "access_denied";
        long sharedId = num(params.get("shared_id"), -1);
        long commentId = num(params.get("comment_id"), -1);
        for (Map<String, Object> comment : table("comments")) {
            if (num(comment.get("comment_id")) == commentId && num(comment.get("shared_id")) == sharedId) {
                Map<String, Object> item = item(params, null);
                long myId = num(me.get("user_id"));
                boolean uploader = item != null && num(item.get("user_id")) == myId;
                if (num(comment.get("user_id")) != myId && !uploader) return "access_denied";
                table("comments").remove(comment);
                dirty = true;
                return "success";
            }
        }
        return "not_exists";
    }

    String register(Map<String, Object> me, Map<String, String> params, String kind, String nameKey,
            String publicFolder) throws IOException {
        if (me == null) return "access_denied";
        if (params.get(nameKey) == null) return "fail";
        long id = nextId();
        Map<String, Object> item = map("shared_id", id, "kind", kind, "user_id", me.get("user_id"),
                "screens", new ArrayList<String>(), "down_cnt", 0L, "reg_dt", now());
        setFields(item, params, nameKey);
        addScreens(item, params, publicFolder);
        moveStaged(me, item);
        table("items").add(item);
        dirty = true;
        return "success";
    }

    String modify(Map<String, Object> me, Map<String, String> params, String kind, String nameKey, String publicFolder)
            throws IOException {
        if (me == null) return "access_denied";
        Map<String, Object> item = item(params, kind);
        if (item == null) return "fail";
        if (num(item.get("user_id")) != num(me.get("user_id"))) return "access_denied";
        long id = num(item.get("shared_id"));
        setFields(item, params, nameKey);
        @SuppressWarnings("unchecked")
        List<Object> screens = (List<Object>) item.get("screens");
        String removed = params.get("remove_screen_seq");
        if (removed != null) {
            for (String screen : removed.split(",")) {
                screen = screen.trim();
                if (safe(screen) && screens.remove(screen)) {
                    new File(screenDir(publicFolder, id), screen).delete();
                }
            }
        }
        addScreens(item, params, publicFolder);
        moveStaged(me, item);
        dirty = true;
        return "success";
    }

    /** Copies the shared fields that are present in the request; tags arrive as Gson JSON text. */
    void setFields(Map<String, Object> item, Map<String, String> params, String nameKey) {
        for (String key : new String[]{nameKey, "short_desc", "long_desc", "file_seq"}) {
            if (params.get(key) != null) {
                item.put(key, params.get(key));
            } else {
                item.putIfAbsent(key, key.equals("file_seq") ? "000" : "");
            }
        }
        List<Object> tags = null;
        if (params.get("tags") != null) {
            try {
                tags = GSON.fromJson(params.get("tags"), new TypeToken<List<Object>>() {}.getType());
            } catch (RuntimeException exception) {
                tags = new ArrayList<>(List.of(params.get("tags")));
            }
        }
        if (tags != null || !item.containsKey("tags")) {
            item.put("tags", tags == null ? new ArrayList<>() : tags);
        }
        item.put("upd_dt", now());
    }

    /** Saves screen1 … screenN (Base64 PNG) as the next free numbers: (highest existing + 1).png on. */
    void addScreens(Map<String, Object> item, Map<String, String> params, String publicFolder) throws IOException {
        @SuppressWarnings("unchecked")
        List<Object> screens = (List<Object>) item.get("screens");
        long highest = 0;
        for (Object screen : screens) {
            highest = Math.max(highest, num(String.valueOf(screen).replace(".png", ""), 0));
        }
        File dir = screenDir(publicFolder, num(item.get("shared_id")));
        for (int screenNumber = 1; params.get("screen" + screenNumber) != null; screenNumber++) {
            String name = (++highest) + ".png";
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(),
                    Base64.getDecoder().decode(params.get("screen" + screenNumber).trim()));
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
        for (Map.Entry<String, Long> entry : entries) {
            rows.add(map("tag_text", entry.getKey(), "tag_cnt", entry.getValue()));
        }
        return rows;
    }

    /**
     * spec = {owner, order, filter}: owner all / my / user / bookmark; order newest / likes / downloads / bookmark /
     * search (name matches first).
     */
    List<Object> list(Map<String, Object> me, Map<String, String> params, String kind, String nameKey, String[] spec) {
        String owner = spec[0];
        String order = spec[1];
        if ((owner.equals("my") || owner.equals("bookmark")) && me == null) return new ArrayList<>();
        String tag = params.get("tag_text");
        if (spec[2].equals("tag")) {
            if (tag == null || tag.isEmpty()) return new ArrayList<>();
            tag = (tag.startsWith("#") ? tag.substring(1) : tag).toLowerCase();
        }
        String query = params.get("query") == null ? "" : params.get("query").toLowerCase();
        long ownerId = owner.equals("user") ? num(params.get("user_id"), -1) : me == null ? -1 : num(me.get("user_id"));
        Map<Long, Long> bookmarkIds = new HashMap<>();
        for (Map<String, Object> bookmark : table("bookmarks")) {
            if (num(bookmark.get("user_id")) == ownerId) {
                bookmarkIds.put(num(bookmark.get("shared_id")), num(bookmark.get("id")));
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : table("items")) {
            long id = num(item.get("shared_id"));
            boolean ownerOk = owner.equals("all") || (owner.equals("bookmark") ? bookmarkIds.containsKey(id)
                    : num(item.get("user_id")) == ownerId);
            boolean filterOk = spec[2].equals("tag")
                    ? tags(item).stream().map(each -> String.valueOf(each).toLowerCase()).toList().contains(tag)
                    : query.isEmpty() || searchText(item, nameKey).contains(query);
            if (kind.equals(item.get("kind")) && ownerOk && filterOk) {
                found.add(item);
            }
        }
        // Highest first by the order's key, then newest first.
        ToLongFunction<Map<String, Object>> key = order.equals("likes")
                ? row -> count("likes", num(row.get("shared_id")))
                : order.equals("downloads") ? row -> num(row.get("down_cnt"))
                : order.equals("bookmark") ? row -> bookmarkIds.get(num(row.get("shared_id")))
                : order.equals("search") ? row -> String.valueOf(row.get(nameKey)).toLowerCase().contains(query) ? 1 : 0
                : row -> 0;
        found.sort(Comparator.comparingLong(key).thenComparingLong(row -> num(row.get("shared_id"))).reversed());
        int start = (int) Math.min(found.size(), Math.max(0, num(params.get("row_start"), 0)));
        long unit = num(params.get("row_unit"), -1);
        int end = unit < 0 ? found.size() : (int) Math.min(found.size(), start + unit);
        return outAll(found.subList(start, end));
    }

    /** A shared more-block list: owner, order and filter as in list's spec. */
    List<Object> moreBlockList(Map<String, Object> me, Map<String, String> params, String owner, String order, String filter) {
        return list(me, params, "more_block", "block_name", new String[]{owner, order, filter});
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

    List<Object> languageRows(Map<String, String> params) {
        Map<String, Object> item = language(params.get("user_id"), params.get("language_code"));
        return item == null ? List.of() : List.of(out(item));
    }

    List<Object> userLanguages(Map<String, String> params) {
        long userId = num(params.get("user_id"), -1);
        return outAll(table("items").stream()
                .filter(item -> "language".equals(item.get("kind")) && num(item.get("user_id")) == userId)
                .sorted(Comparator.comparingLong(item -> -num(item.get("shared_id")))).toList());
    }

    /** The like rules of the items, on the pack of (uploader_id, language_code); a missing like is "not_exists". */
    Object languageLike(Map<String, Object> me, Map<String, String> params, String action) {
        Map<String, String> byId = languageParams(params,
                language(params.get("uploader_id"), params.get("language_code")));
        if (action.equals("state")) {
            return exists("likes", me, byId, "language");
        }
        if (action.equals("add")) {
            return add("likes", me, byId, "language");
        }
        String answer = remove("likes", me, byId, "language");
        return answer.equals("not_exist") ? "not_exists" : answer;
    }

    boolean languageDownload(Map<String, String> params) {
        return countDownload(languageParams(params, language(params.get("user_id"), params.get("language_code"))),
                "language");
    }

    String deleteLanguage(Map<String, Object> me, Map<String, String> params) throws IOException {
        Map<String, Object> item = language(params.get("user_id"), params.get("language_code"));
        if (me != null && item == null) {
            return "fail";
        }
        String answer = deleteItem(me, languageParams(params, item), "language", "shared_language");
        return answer.equals("success") ? "delete_success" : answer;
    }

    String modifyLanguage(Map<String, Object> me, Map<String, String> params) throws IOException {
        if (me == null) {
            return "access_denied";
        }
        Map<String, Object> item = language(params.get("user_id"), params.get("language_code"));
        if (item == null) {
            return "modify_fail";
        }
        if (num(item.get("user_id")) != num(me.get("user_id"))) {
            return "access_denied";
        }
        setLanguage(item, params);
        return "modify_success";
    }

    /** A new pack of the login user; a second upload of the same code is refused (modify updates it). */
    String uploadLanguage(Map<String, Object> me, Map<String, String> params) throws IOException {
        if (me == null) {
            return "access_denied";
        }
        String languageCode = params.get("language_code");
        if (languageCode == null || languageCode.isEmpty()) {
            return "fail";
        }
        if (language(String.valueOf(me.get("user_id")), languageCode) != null) {
            return "already_exist";
        }
        Map<String, Object> item = map("shared_id", nextId(), "kind", "language", "user_id", me.get("user_id"),
                "language_code", languageCode, "down_cnt", 0L, "reg_dt", now());
        setLanguage(item, params);
        table("items").add(item);
        return "upload_success";
    }

    /** Sets version, description, upd_dt, the file and its file_size. */
    void setLanguage(Map<String, Object> item, Map<String, String> params) throws IOException {
        byte[] file = Base64.getDecoder().decode(params.getOrDefault("file_data", "").trim());
        File dest = new File(filesDir, "item/" + num(item.get("shared_id")) + "/strings.xml");
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), file);
        item.put("version", params.getOrDefault("version", ""));
        item.put("description", params.getOrDefault("description", ""));
        item.put("file_size", (long) file.length);
        item.put("upd_dt", now());
        dirty = true;
    }

    /** The request with the pack's shared_id, for the item rules (none when there is no pack). */
    static Map<String, String> languageParams(Map<String, String> params, Map<String, Object> item) {
        Map<String, String> byId = new HashMap<>(params);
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
        mine.sort(Comparator.comparing((Map<String, Object> row) -> String.valueOf(row.get("update_dt")))
                .thenComparingLong(row -> num(row.get("publish_id"))).reversed());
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
    String publishProject(Map<String, Object> me, Map<String, String> params) throws IOException {
        if (me == null) return "access_denied";
        if (!safe(params.get("package_name"))) return "fail";
        Map<String, Object> row = publishOf(me, params.get("package_name"));
        if (row == null) {
            row = map("publish_id", nextId(), "user_id", me.get("user_id"), "package_name", params.get("package_name"));
            table("publishes").add(row);
        }
        row.put("app_name", params.get("app_name"));
        row.put("ver_code", num(params.get("ver_code"), 0));
        row.put("ver_name", params.get("ver_name"));
        row.put("sketchware_ver", num(params.get("sketchware_ver"), 0));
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

    Object downloadPublished(Map<String, Object> me, Map<String, String> params) {
        Map<String, Object> row = me == null ? null : publishOf(me, params.get("package_name"));
        if (row == null || !safe(params.get("file_name"))) return null;
        File file = new File(filesDir, "publish/" + num(row.get("publish_id")) + "/" + params.get("file_name"));
        return file.isFile() ? file : null;
    }

    Map<String, Object> keyStore(Map<String, Object> me, Map<String, String> params) {
        for (Map<String, Object> row : table("keystores")) {
            if (me != null && num(row.get("user_id")) == num(me.get("user_id")) && String.valueOf(params.get("package_name")).equals(row.get("package_name"))) {
                return row;
            }
        }
        return null;
    }

    Map<String, Object> keyStoreInfo(Map<String, Object> me, Map<String, String> params) {
        Map<String, Object> row = keyStore(me, params);
        return row == null ? map() : map("package_name", row.get("package_name"), "password", row.get("password"));
    }

    String uploadKeyStore(Map<String, Object> me, Map<String, String> params) throws IOException {
        if (me == null) return "access_denied";
        if (!safe(params.get("package_name")) || params.get("keystore") == null) return "fail";
        Map<String, Object> row = keyStore(me, params);
        if (row == null) {
            row = map("user_id", me.get("user_id"), "package_name", params.get("package_name"));
            table("keystores").add(row);
        }
        row.put("password", params.get("password"));
        File file = new File(filesDir, "keystore/" + num(me.get("user_id")) + "/" + params.get("package_name"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getDecoder().decode(params.get("keystore").trim()));
        dirty = true;
        return "success";
    }

    Object keyStoreFile(Map<String, Object> me, Map<String, String> params) {
        if (keyStore(me, params) == null) return null;
        return new File(filesDir, "keystore/" + num(me.get("user_id")) + "/" + params.get("package_name"));
    }

    // ---------------------------------------------------------------------------------------------
    // Data helpers

    /** The user named by login_id, created on first sight; null without a login_id. */
    Map<String, Object> login(Map<String, String> params) {
        String loginId = params.get("login_id");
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
    Map<String, Object> item(Map<String, String> params, String kind) {
        long id = num(params.get("shared_id"), -1);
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
        return table(table).stream().filter(row -> num(row.get("shared_id")) == sharedId).count();
    }

    List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, key -> new ArrayList<>());
    }

    long nextId() {
        dirty = true;
        return nextId++;
    }

    void save() throws IOException {
        Map<String, Object> database = map("next_id", nextId, "tables", tables);
        dbFile.getParentFile().mkdirs();
        File next = new File(dbFile.getParentFile(), dbFile.getName() + ".next");
        Files.writeString(next.toPath(), GSON.toJson(database));
        Files.move(next.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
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
        for (File file : staged == null ? new File[0] : staged) {
            Files.move(file.toPath(), new File(dest, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String fileSeq = String.valueOf(item.get("file_seq"));
        for (int index = 0; index < ARCHIVES.length; index++) {
            if (index < fileSeq.length() && fileSeq.charAt(index) == '0') {
                new File(dest, ARCHIVES[index]).delete();
            }
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            map.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return map;
    }

    /** A file name from a request is used only as a last path segment. */
    static boolean safe(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("..");
    }

    static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue()
                : num(value == null ? null : value.toString(), -1);
    }

    static long num(String value, long fallback) {
        try {
            return value == null ? fallback : (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
