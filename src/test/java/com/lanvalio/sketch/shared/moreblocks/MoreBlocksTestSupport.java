/*
 * Base class for the more-block tests. Before each test it starts a stub HTTP server on a free
 * port with an empty temporary data directory and writes that server's address into the app's
 * server preference; after each test it stops the server. Shares are created through the server's
 * upload endpoints and ServerApi, then looked up by name to get their shared_id. The fixture block
 * data, the spec and the sign-in helper are used by the subclasses.
 */
package com.lanvalio.sketch.shared.moreblocks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvalio.sketch.acc.LoginActivity;
import com.lanvalio.sketch.shared.ServerFixture;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import a.a.a.ServerApi;
import app.common.util.MapValueReader;
import stubserver.StubServer;

/**
 * The more-block tests' base: a fresh replacement server per test, the app pointed at it, and
 * shares seeded through the server's own endpoints.
 */
public abstract class MoreBlocksTestSupport {
    /**
     * The spec has one %d and one %s placeholder. Tests compare it byte for byte with what the
     * server stores and what the app saves.
     */
    static final String SPEC = "jump %d.height with %s.sound";
    /**
     * Two JSON blocks, one per line, ending with a newline. Their parameters name the image ding
     * and the font hero, which the wizard treats as required resources. Splitting on the newline
     * gives exactly two entries, because String.split drops the trailing empty string.
     */
    static final String BLOCKS = "{\"type\":\"s\",\"parameters\":[\"ding\"]}\n{\"type\":\"d\",\"parameters\":[\"hero\"]}\n";

    HttpServer server;
    File serverData;
    Application app;

    @Before
    public void startServer() throws Exception {
        serverData = Files.createTempDirectory("srv").toFile();
        // Port 0 lets the system pick a free port, which base() then reads from the bound address.
        server = StubServer.start(0, serverData);
        app = RuntimeEnvironment.getApplication();
        // commit writes the address synchronously, so the activity built next already talks to
        // this server.
        app.getSharedPreferences("server", 0).edit().putString("server_url", base()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Shares a more block as user with one screenshot; file_seq "100" adds an image archive. */
    int share(String user, String name, String fileSeq, String... tags) throws Exception {
        post("upload?login_id=" + user + "&file_name=more_block_data", BLOCKS.getBytes(StandardCharsets.UTF_8));
        post("upload?login_id=" + user + "&file_name=spec_data", SPEC.getBytes(StandardCharsets.UTF_8));
        // Only the first character of fileSeq is checked. A leading 1, as in 100, also uploads a
        // zip holding one ding.png whose bytes start with the PNG signature.
        if (fileSeq.charAt(0) == '1') {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("ding.png"));
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
                out.closeEntry();
            }
            post("upload?login_id=" + user + "&file_name=res_image.zip", zip.toByteArray());
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_id", user);
        params.put("block_name", name);
        params.put("short_desc", name + " in short");
        params.put("tags", Arrays.asList(tags));
        params.put("file_seq", fileSeq);
        // One two-byte screenshot goes with the share, and the call must answer success. The new
        // id is then found by name.
        assertEquals("success", new ServerApi().uploadCollection(params, Arrays.asList(new byte[]{1, 2})));
        return idOf(name);
    }

    /**
     * Searches recent more blocks for the name and takes the first row whose block_name matches
     * exactly, since the query can also return other names that contain it. Fails the test if no
     * row matches.
     */
    int idOf(String name) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("query", name);
        for (Object row : new ServerApi().getRecentMoreBlocks(params)) {
            if (name.equals(MapValueReader.getString((Map<String, ?>) row, "block_name"))) {
                return MapValueReader.getInt((Map<String, ?>) row, "shared_id");
            }
        }
        throw new AssertionError("no more block " + name);
    }

    HashMap<String, Object> byUser(String user, int id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_id", user);
        params.put("shared_id", id);
        return params;
    }

    /** The user's only share. */
    HashMap<String, Object> onlyShareOf(String user) {
        // Fails unless the user has exactly one share. shared_id -1 is passed as given.
        List<Object> rows = new ServerApi().getMyMoreBlocks(byUser(user, -1));
        assertEquals(1, rows.size());
        return (HashMap<String, Object>) rows.get(0);
    }

    String call(String name, String form) throws Exception {
        return post(name, form.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every path is posted under the api/ prefix of the current server address.
     */
    String post(String path, byte[] body) throws Exception {
        return ServerFixture.post(base() + "api/" + path, body);
    }

    static String enc(String value) throws Exception {
        // Encodes form values so comments survive the form body; for example, a space becomes +.
        return URLEncoder.encode(value, "UTF-8");
    }

    /** Signs in on the sign-in stand-in that the screen opened and hands its result back. */
    static void signIn(Activity screen, Intent login, String name) {
        // The sign-in form is read by position: its first child is the name field and its second
        // is the button.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) loginScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
        // The sign-in screen's own result code and intent are delivered to the calling screen as
        // the answer to the intent it started.
        shadowOf(screen).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
    }
}
