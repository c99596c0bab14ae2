/*
 * Client for the app server's JSON API. Endpoint methods pass an endpoint name and form params to
 * list, object, word or flag; these run call, then post and answer, and parse the JSON reply with
 * the shared GSON. post opens a connection to baseUrl plus the path, streams the URL-encoded body
 * and returns the open connection. answerBytes checks for status 200, buffers the whole reply and
 * disconnects. init must run first, because every URL is read from SharedPreferences through the
 * stored application context. I/O failures and non-200 statuses surface as RuntimeException, and
 * each call blocks on the network, so none may run on the UI thread.
 */
package a.a.a;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.sketch.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app server's API. The server's address is a setting: SharedPreferences "server", key
 * "server_url" (ending with "/"), with the string resource server_url as default.
 * Each member posts its params as a form to <base>api/<member name> and parses the JSON answer.
 */
public class ServerApi {
    /**
     * Set by init and read by every request through baseUrl; a request made before init fails on
     * this null.
     */
    private static Context appContext;

    /**
     * LONG_OR_DOUBLE turns untyped JSON numbers into Long when they are integral and into Double
     * otherwise, rather than Double for all. So an id 42 arrives as 42L, and form sends it back as
     * "42", not "42.0".
     */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static void init(Context context) {
        // Keeping the application context rather than the passed one stops this static field from
        // holding an Activity alive.
        appContext = context.getApplicationContext();
    }

    public static String baseUrl() {
        // Read on every call, so a changed server_url takes effect on the next request. post
        // appends paths such as api/like directly, so the stored value must end with "/".
        return appContext.getSharedPreferences("server", Context.MODE_PRIVATE)
            .getString("server_url", appContext.getString(R.string.server_url));
    }

    /** The Google Play API's root (ending with "/"): preference "play_root_url", else the server's address. */
    public static String playRootUrl() {
        // With no play_root_url stored, this equals baseUrl().
        return appContext.getSharedPreferences("server", Context.MODE_PRIVATE).getString("play_root_url", baseUrl());
    }

    // Shared views

    public List<Object> getSharedViewInfo(Map<String, ?> params) {
        // The array answer is parsed by list; a missing or null body yields an empty list, never
        // null.
        return list("getSharedViewInfo", params);
    }

    public List<Object> getRelatedSharedViews(Map<String, ?> params) {
        return list("getRelatedSharedViews", params);
    }

    public String likeSharedView(Map<String, ?> params) {
        // word returns the reply's JSON string without its quotes; which strings mean success is
        // up to the server.
        return word("likeSharedView", params);
    }

    public String unlikeSharedView(Map<String, ?> params) {
        return word("unlikeSharedView", params);
    }

    public boolean isSharedViewLiked(Map<String, ?> params) {
        // A true reply gives true; anything else, including an empty body, gives false.
        return flag("isSharedViewLiked", params);
    }

    public String addSharedView(Map<String, ?> params) {
        return word("addSharedView", params);
    }

    public String removeSharedView(Map<String, ?> params) {
        return word("removeSharedView", params);
    }

    public boolean isSharedViewAdded(Map<String, ?> params) {
        return flag("isSharedViewAdded", params);
    }

    public String deleteSharedView(Map<String, ?> params) {
        return word("deleteSharedView", params);
    }

    public boolean reportDownload(Map<String, ?> params) {
        return flag("reportDownload", params);
    }

    /** Shares a new view: the params with the PNG screenshots as screen1..screenN. */
    public String registerView(Map<String, ?> data, List<byte[]> screens) {
        // withScreens copies data before adding fields, so the caller's map is left unchanged.
        return word("registerView", withScreens(data, screens));
    }

    /** Edits a share: the same as registerView, with shared_id. */
    public String modifyView(Map<String, ?> data, List<byte[]> screens) {
        return word("modifyView", withScreens(data, screens));
    }

    // Shared more blocks

    public List<Object> getMoreBlockDetail(Map<String, ?> params) {
        return list("getMoreBlockDetail", params);
    }

    public List<Object> getMoreBlockComments(Map<String, ?> params) {
        return list("getMoreBlockComments", params);
    }

    public List<Object> getRelatedMoreBlocks(Map<String, ?> params) {
        return list("getRelatedMoreBlocks", params);
    }

    public String likeMoreBlock(Map<String, ?> params) {
        return word("likeMoreBlock", params);
    }

    public String unlikeMoreBlock(Map<String, ?> params) {
        return word("unlikeMoreBlock", params);
    }

    public String installMoreBlock(Map<String, ?> params) {
        return word("installMoreBlock", params);
    }

    public String uninstallMoreBlock(Map<String, ?> params) {
        return word("uninstallMoreBlock", params);
    }

    public String postMoreBlockComment(Map<String, ?> params) {
        return word("postMoreBlockComment", params);
    }

    public String deleteMoreBlockComment(Map<String, ?> params) {
        return word("deleteMoreBlockComment", params);
    }

    public String deleteSharedMoreBlock(Map<String, ?> params) {
        return word("deleteSharedMoreBlock", params);
    }

    public boolean isMoreBlockLiked(Map<String, ?> params) {
        return flag("isMoreBlockLiked", params);
    }

    public boolean isMoreBlockInstalled(Map<String, ?> params) {
        return flag("isMoreBlockInstalled", params);
    }

    public boolean reportMoreBlockDownload(Map<String, ?> params) {
        return flag("reportMoreBlockDownload", params);
    }

    /** Shares a new more block: the params with the PNG screenshots as screen1..screenN. */
    public String uploadCollection(Map<String, ?> data, List<byte[]> screens) {
        return word("uploadCollection", withScreens(data, screens));
    }

    /** Edits a shared more block: the same as uploadCollection, with shared_id. */
    public String updateCollection(Map<String, ?> data, List<byte[]> screens) {
        return word("updateCollection", withScreens(data, screens));
    }

    public List<Object> getMyMoreBlocks(Map<String, ?> params) {
        return list("getMyMoreBlocks", params);
    }

    public List<Object> getUserMoreBlocks(Map<String, ?> params) {
        return list("getUserMoreBlocks", params);
    }

    public List<Object> getRecentMoreBlocks(Map<String, ?> params) {
        return list("getRecentMoreBlocks", params);
    }

    public List<Object> getRecommendedMoreBlocks(Map<String, ?> params) {
        return list("getRecommendedMoreBlocks", params);
    }

    public List<Object> getPopularMoreBlocks(Map<String, ?> params) {
        return list("getPopularMoreBlocks", params);
    }

    public List<Object> searchMyMoreBlocksByTag(Map<String, ?> params) {
        return list("searchMyMoreBlocksByTag", params);
    }

    public List<Object> searchUserMoreBlocksByTag(Map<String, ?> params) {
        return list("searchUserMoreBlocksByTag", params);
    }

    public List<Object> searchRecentMoreBlocksByTag(Map<String, ?> params) {
        return list("searchRecentMoreBlocksByTag", params);
    }

    public List<Object> searchRecommendedMoreBlocksByTag(Map<String, ?> params) {
        return list("searchRecommendedMoreBlocksByTag", params);
    }

    public List<Object> searchPopularMoreBlocksByTag(Map<String, ?> params) {
        return list("searchPopularMoreBlocksByTag", params);
    }

    // Comments (any kind)

    public List<Object> getComments(Map<String, ?> params) {
        return list("getComments", params);
    }

    public String postComment(Map<String, ?> params) {
        return word("postComment", params);
    }

    public String deleteComment(Map<String, ?> params) {
        return word("deleteComment", params);
    }

    // Shared view lists

    public List<Object> getMyViewList(Map<String, ?> params) {
        return list("getMyViewList", params);
    }

    public List<Object> getUserViewList(Map<String, ?> params) {
        return list("getUserViewList", params);
    }

    public List<Object> getRecentViewList(Map<String, ?> params) {
        return list("getRecentViewList", params);
    }

    public List<Object> getRecommendedViewList(Map<String, ?> params) {
        return list("getRecommendedViewList", params);
    }

    public List<Object> getTopRatedViewList(Map<String, ?> params) {
        return list("getTopRatedViewList", params);
    }

    public List<Object> getMyViewListByTag(Map<String, ?> params) {
        return list("getMyViewListByTag", params);
    }

    public List<Object> getUserViewListByTag(Map<String, ?> params) {
        return list("getUserViewListByTag", params);
    }

    public List<Object> getRecentViewListByTag(Map<String, ?> params) {
        return list("getRecentViewListByTag", params);
    }

    public List<Object> getRecommendedViewListByTag(Map<String, ?> params) {
        return list("getRecommendedViewListByTag", params);
    }

    public List<Object> getTopRatedViewListByTag(Map<String, ?> params) {
        return list("getTopRatedViewListByTag", params);
    }

    // Shared blocks

    public List<Object> getMyBlocks(Map<String, ?> params) {
        return list("getMyBlocks", params);
    }

    public List<Object> getUserBlocks(Map<String, ?> params) {
        return list("getUserBlocks", params);
    }

    public List<Object> getAllBlocks(Map<String, ?> params) {
        return list("getAllBlocks", params);
    }

    public List<Object> getRecentBlocks(Map<String, ?> params) {
        return list("getRecentBlocks", params);
    }

    public List<Object> getPopularBlocks(Map<String, ?> params) {
        return list("getPopularBlocks", params);
    }

    public List<Object> searchMyBlocksByTag(Map<String, ?> params) {
        return list("searchMyBlocksByTag", params);
    }

    public List<Object> searchUserBlocksByTag(Map<String, ?> params) {
        return list("searchUserBlocksByTag", params);
    }

    public List<Object> searchAllBlocksByTag(Map<String, ?> params) {
        return list("searchAllBlocksByTag", params);
    }

    public List<Object> searchRecentBlocksByTag(Map<String, ?> params) {
        return list("searchRecentBlocksByTag", params);
    }

    public List<Object> searchPopularBlocksByTag(Map<String, ?> params) {
        return list("searchPopularBlocksByTag", params);
    }

    public List<Object> getDetail(Map<String, ?> params) {
        return list("getDetail", params);
    }

    public List<Object> getRelated(Map<String, ?> params) {
        return list("getRelated", params);
    }

    public String like(Map<String, ?> params) {
        return word("like", params);
    }

    public String unlike(Map<String, ?> params) {
        return word("unlike", params);
    }

    public String addBookmark(Map<String, ?> params) {
        return word("addBookmark", params);
    }

    public String removeBookmark(Map<String, ?> params) {
        return word("removeBookmark", params);
    }

    public String deleteSharedBlock(Map<String, ?> params) {
        return word("deleteSharedBlock", params);
    }

    public boolean isLiked(Map<String, ?> params) {
        return flag("isLiked", params);
    }

    public boolean isBookmarked(Map<String, ?> params) {
        return flag("isBookmarked", params);
    }

    public boolean completeDownload(Map<String, ?> params) {
        return flag("completeDownload", params);
    }

    public String registerBlock(Map<String, ?> data, List<byte[]> screens) {
        // Same shape as registerView: a copy of data plus screen1..screenN.
        return word("registerBlock", withScreens(data, screens));
    }

    public String modifyBlock(Map<String, ?> data, List<byte[]> screens) {
        return word("modifyBlock", withScreens(data, screens));
    }

    // Bookmark lists

    public List<Object> getBookmarkedViews(Map<String, ?> params) {
        return list("getBookmarkedViews", params);
    }

    public List<Object> getBookmarkedBlocks(Map<String, ?> params) {
        return list("getBookmarkedBlocks", params);
    }

    public List<Object> getBookmarkedMoreBlocks(Map<String, ?> params) {
        return list("getBookmarkedMoreBlocks", params);
    }

    public List<Object> searchBookmarkedViews(Map<String, ?> params) {
        return list("searchBookmarkedViews", params);
    }

    public List<Object> searchBookmarkedBlocks(Map<String, ?> params) {
        return list("searchBookmarkedBlocks", params);
    }

    public List<Object> searchBookmarkedMoreBlocks(Map<String, ?> params) {
        return list("searchBookmarkedMoreBlocks", params);
    }

    // Search (all kinds): by text (query) and by tag (tag_text)

    public List<Object> searchViews(Map<String, ?> params) {
        return list("searchViews", params);
    }

    public List<Object> searchBlocks(Map<String, ?> params) {
        return list("searchBlocks", params);
    }

    public List<Object> searchMoreBlocks(Map<String, ?> params) {
        return list("searchMoreBlocks", params);
    }

    public List<Object> searchViewsByTag(Map<String, ?> params) {
        return list("searchViewsByTag", params);
    }

    public List<Object> searchBlocksByTag(Map<String, ?> params) {
        return list("searchBlocksByTag", params);
    }

    public List<Object> searchMoreBlocksByTag(Map<String, ?> params) {
        return list("searchMoreBlocksByTag", params);
    }

    // Tags

    /** Rows {tag_text, tag_cnt}, most used first. */
    public List<Object> getTagList(Map<String, ?> params) {
        return list("getTagList", params);
    }

    // Subscription

    /** The server's word on a purchase ("subcribe" when it confirms one). */
    public String verifyPurchase(Map<String, ?> params) {
        return word("verifyPurchase", params);
    }

    public String getSubscriptionStatus(Map<String, ?> params, int mode) {
        // Copied so that adding mode leaves params unchanged; form writes numbers with
        // String.valueOf, so mode 2 is sent as mode=2.
        HashMap<String, Object> request = new HashMap<>(params);
        request.put("mode", mode);
        return word("getSubscriptionStatus", request);
    }

    // Shared projects and the competition

    /** The shared projects whose url_id is the given one. */
    public List<Object> fetchProjects(Map<String, ?> params) {
        return list("fetchProjects", params);
    }

    /** Enters the files uploaded before for competition_id: success, not_exists or access_denied. */
    public String applyCompetition(Map<String, ?> params) {
        return word("applyCompetition", params);
    }

    /** The signed-in user's row. */
    public HashMap<String, Object> requestUserInfo(Map<String, ?> params) {
        // object turns an empty or null body into an empty map. Callers get no null, but they must
        // check for missing keys.
        return object("requestUserInfo", params);
    }

    // Language packs (rows: shared_id, user_id, user_alias, language_code, version, description, file_size, counts)

    public List<Object> getLanguage(Map<String, ?> params) {
        return list("getLanguage", params);
    }

    public List<Object> getUserLanguages(Map<String, ?> params) {
        return list("getUserLanguages", params);
    }

    public Boolean requestLikeState(Map<String, ?> params) {
        // flag returns a primitive, so this Boolean is never null.
        return flag("requestLikeState", params);
    }

    public String addLike(Map<String, ?> params) {
        return word("addLike", params);
    }

    public String removeLike(Map<String, ?> params) {
        return word("removeLike", params);
    }

    public boolean registerDownload(Map<String, ?> params) {
        return flag("registerDownload", params);
    }

    public String deleteMySharedLanguage(Map<String, ?> params) {
        return word("deleteMySharedLanguage", params);
    }

    /** Re-uploads my language: the params with the strings.xml as Base64 text in file_data. */
    public String modifyLanguage(Map<String, ?> params, String fileData) {
        // withFile puts fileData in unchanged, so it must already be Base64 text; a file_data key
        // already in params is overwritten.
        return word("modifyLanguage", withFile(params, fileData));
    }

    /** Shares a new language: the params with the strings.xml as Base64 text in file_data. */
    public String uploadLanguage(Map<String, ?> params, String fileData) {
        return word("uploadLanguage", withFile(params, fileData));
    }

    // Publishing

    public List<Object> requestPublishList(Map<String, ?> params) {
        return list("requestPublishList", params);
    }

    public String publishProject(Map<String, ?> params) {
        return word("publishProject", params);
    }

    /** {package_name, password} of the user's key store for the package, or an empty map when none. */
    public HashMap<String, Object> getKeyStoreInfo(Map<String, ?> params) {
        return object("getKeyStoreInfo", params);
    }

    public String uploadKeyStore(Map<String, ?> params, byte[] keyStore) {
        // A copy of params, so the caller's map does not gain the keystore field.
        HashMap<String, Object> data = new HashMap<>(params);
        // NO_WRAP yields one-line Base64; the default flags would add newlines, which form would
        // then encode as %0A.
        data.put("keystore", Base64.encodeToString(keyStore, Base64.NO_WRAP));
        return word("uploadKeyStore", data);
    }

    /** The key store's bytes; throws when the server holds none. */
    public InputStream downloadKeyStore(Map<String, ?> params) {
        // Sent directly through post instead of call, because the reply is the binary key store
        // and answer would decode it as UTF-8 text, corrupting bytes that are not valid UTF-8.
        HttpURLConnection connection = post("api/downloadKeyStore", "application/x-www-form-urlencoded; charset=UTF-8",
            form(params).getBytes(StandardCharsets.UTF_8), null);
        // answerBytes has already buffered the whole reply and disconnected, so the returned
        // stream lives in memory; a non-200 status throws before the stream is created.
        return new ByteArrayInputStream(answerBytes(connection, "downloadKeyStore"));
    }

    // Transport

    private static String call(String name, Map<String, ?> params) {
        // Null progress: form posts report nothing while they are sent.
        return answer(post("api/" + name, "application/x-www-form-urlencoded; charset=UTF-8",
            form(params).getBytes(StandardCharsets.UTF_8), null), name);
    }

    /** Reads a 200 answer as text and closes the connection; any other answer throws. */
    static String answer(HttpURLConnection connection, String name) {
        // Decodes the reply as UTF-8, whatever charset the reply declares.
        return new String(answerBytes(connection, name), StandardCharsets.UTF_8);
    }

    static byte[] answerBytes(HttpURLConnection connection, String name) {
        try {
            // getResponseCode finishes the request and waits for the status line. A 500 from like
            // becomes a RuntimeException reading "Server answered 500 to like".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Server answered " + code + " to " + name);
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole reply is held in memory, so a large download costs its full size in
                // heap.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream and, with a non-empty buffer, never
                // returns 0, so the > 0 test stops only at the end.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            // Wrapped unchecked with the cause kept, so callers catch one RuntimeException type
            // for network failures and for bad statuses alike.
            throw new RuntimeException(e);
        } finally {
            // Runs on success, on a bad status and on an IOException alike, so no path through
            // this method leaves the connection open.
            connection.disconnect();
        }
    }

    /** An array answer; its objects arrive as HashMap<String, Object>. */
    @SuppressWarnings("unchecked")
    private static List<Object> list(String name, Map<String, ?> params) {
        // The TypeToken makes Gson build a HashMap for each array element. Gson returns null for
        // an empty body or the literal null, and that null becomes an empty list.
        List<Object> rows = GSON.fromJson(call(name, params), new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
        return rows == null ? new ArrayList<>() : rows;
    }

    /** An object answer; empty when the server sends none. */
    private static HashMap<String, Object> object(String name, Map<String, ?> params) {
        // Same null handling as list: an empty body gives an empty map.
        HashMap<String, Object> map = GSON.fromJson(call(name, params), new TypeToken<HashMap<String, Object>>() {}.getType());
        return map == null ? new HashMap<>() : map;
    }

    private static String word(String name, Map<String, ?> params) {
        // The reply must be a JSON string; "success" in quotes comes back as success, and an empty
        // body gives null.
        return GSON.fromJson(call(name, params), String.class);
    }

    private static boolean flag(String name, Map<String, ?> params) {
        Boolean value = GSON.fromJson(call(name, params), Boolean.class);
        // Null from an empty body counts as false, so callers cannot tell a missing answer from a
        // real no.
        return value != null && value;
    }

    private static Map<String, Object> withScreens(Map<String, ?> data, List<byte[]> screens) {
        HashMap<String, Object> params = new HashMap<>(data);
        // A null list sends data alone, and an empty list adds nothing either.
        if (screens != null) {
            for (int i = 0; i < screens.size(); i++) {
                // Numbering starts at 1: three screenshots become screen1, screen2 and screen3,
                // each as one-line Base64.
                params.put("screen" + (i + 1), Base64.encodeToString(screens.get(i), Base64.NO_WRAP));
            }
        }
        return params;
    }

    private static Map<String, Object> withFile(Map<String, ?> params, String fileData) {
        HashMap<String, Object> withFile = new HashMap<>(params);
        withFile.put("file_data", fileData);
        return withFile;
    }

    /**
     * POSTs body to <base>path; the body goes in 8 KiB chunks with progress after each. Returns the
     * connection for the caller to read.
     */
    static HttpURLConnection post(String path, String contentType, byte[] body, ProgressCallback progress) {
        try {
            // openConnection makes no network contact yet; the connection is made when the output
            // stream is opened below.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends Content-Length up front and streams the body without
            // HttpURLConnection buffering a second copy. Writing a number of bytes other than
            // body.length makes the request fail.
            connection.setFixedLengthStreamingMode(body.length);
            // try-with-resources closes the output stream after the last chunk, which completes
            // the body.
            try (OutputStream out = connection.getOutputStream()) {
                // A 20000-byte body goes out as 8192, 8192 and 3616 bytes and reports 8192, 16384
                // and 20000 of 20000; an empty body writes nothing and reports nothing.
                for (int sent = 0; sent < body.length; ) {
                    int chunk = Math.min(8192, body.length - sent);
                    out.write(body, sent, chunk);
                    sent += chunk;
                    if (progress != null) {
                        progress.reportProgress(sent, body.length);
                    }
                }
            }
            // The reply is still unread and the connection still open; the caller must hand it to
            // answer or answerBytes, which read the reply and disconnect.
            return connection;
        } catch (IOException e) {
            // Failures while connecting or writing the body are wrapped unchecked, as in
            // answerBytes.
            throw new RuntimeException(e);
        }
    }

    /**
     * URL-encodes the params: Strings as they are, numbers and booleans as text, lists and maps as
     * JSON; null values are left out.
     */
    static String form(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            // A null map posts an empty body with Content-Length 0.
            return "";
        }
        // Pairs follow the map's iteration order, which a HashMap does not fix; a form body does
        // not depend on that order.
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                // Null values are dropped rather than sent as the text null.
                continue;
            }
            // A List [1,2] is sent as the JSON text [1,2], a Long 42 as 42 and a Boolean as true.
            // Any other type also goes through String.valueOf, so an object that is neither List
            // nor Map is sent as its toString.
            String text = value instanceof List || value instanceof Map ? GSON.toJson(value) : String.valueOf(value);
            if (sb.length() > 0) {
                // Puts '&' only between pairs, so the body never starts with one.
                sb.append('&');
            }
            // Keys are encoded as well as values; a value of a b&c goes out as a+b%26c.
            sb.append(encode(entry.getKey())).append('=').append(encode(text));
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            // URLEncoder produces form encoding, with a space as '+', which matches the
            // application/x-www-form-urlencoded type the callers send.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this branch does not occur in practice.
            throw new RuntimeException(e);
        }
    }
}
