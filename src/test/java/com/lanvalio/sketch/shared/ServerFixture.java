package com.lanvalio.sketch.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.common.net.MediaType;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import a.a.a.FileUploader;
import a.a.a.ServerApi;
import app.common.util.ClickGuard;
import app.common.util.MapValueReader;
import stubserver.StubServer;

/**
 * The replacement server for the search, bookmark and included-resources tests (a rule): started on
 * a free port for each test with the app pointed at it; items are shared through the app's own calls.
 */
public class ServerFixture extends ExternalResource {
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = StubServer.start(0, Files.createTempDirectory("srv").toFile());
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    /**
     * Stops the server. The double-tap guard keeps its last tap across tests while the clock starts
     * again at each test, so it is left a day ahead: no tap of a later test is taken for a double tap.
     */
    @Override
    protected void after() {
        server.stop(0);
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        ClickGuard.isDoubleClick();
    }

    public static HashMap<String, Object> as(String user) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_id", user);
        params.put("session_id", "s");
        return params;
    }

    /** Stages a file for the owner's next share. */
    public static void upload(String owner, String fileName, byte[] data) {
        UploadFileBean file = new UploadFileBean(MediaType.ZIP, fileName, null);
        assertEquals("success", new FileUploader(null).upload(as(owner), file, data));
    }

    /** Shares an item of a kind (view, block, more_block) with the owner's staged files; returns its shared_id. */
    public static int share(String kind, String owner, String name, String fileSeq, String... tags) {
        HashMap<String, Object> params = as(owner);
        params.put(kind.equals("view") ? "view_name" : "block_name", name);
        params.put("short_desc", name + " in short");
        params.put("tags", Arrays.asList(tags));
        params.put("file_seq", fileSeq);
        ServerApi api = new ServerApi();
        List<Object> mine;
        if (kind.equals("view")) {
            assertEquals("success", api.registerView(params, null));
            mine = api.getMyViewList(as(owner));
        } else if (kind.equals("block")) {
            assertEquals("success", api.registerBlock(params, null));
            mine = api.getMyBlocks(as(owner));
        } else {
            assertEquals("success", api.uploadCollection(params, null));
            mine = api.getMyMoreBlocks(as(owner));
        }
        return MapValueReader.getInt((Map<String, ?>) mine.get(0), "shared_id");
    }

    /** The user bookmarks (for more blocks: installs) the item of that kind. */
    public static void bookmark(String kind, String user, int id) {
        HashMap<String, Object> params = as(user);
        params.put("shared_id", id);
        ServerApi api = new ServerApi();
        String answer = kind.equals("view") ? api.addSharedView(params)
                : kind.equals("block") ? api.addBookmark(params) : api.installMoreBlock(params);
        assertEquals("success", answer);
    }

    /** A zip archive holding one small file of each name. */
    public static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** POSTs the body to the URL; the answer as text. */
    public static String post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds (tasks talk to the server on their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the tasks started by a load or an action finish. */
    public static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Taps a detail's download and, once its name dialog opens, confirms the name there; the dialog. */
    public static AlertDialog downloadAs(Activity detail, String name) {
        tap(detail.findViewById(R.id.bt_download));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content) != null);
        AlertDialog names = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) names.findViewById(R.id.content)).setText(name);
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return names;
    }

    /** Runs the main looper until the latest toast is one of the texts; that toast's text. */
    public static String waitForToast(String... texts) {
        List<String> expected = Arrays.asList(texts);
        waitFor(() -> expected.contains(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /** A user's tap: time moves on until the double-tap guard lets it pass. */
    public static void tap(View view) {
        while (ClickGuard.isDoubleClick()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        view.performClick();
    }
}
