package com.lanvalio.sketch.shared.blocks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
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
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import a.a.a.LoginSession;
import stubserver.StubServer;

/**
 * What the shared-block tests share: a fresh replacement server per test with the app pointed at
 * it, seeding through the server's own endpoints, and waiting for the screens' background tasks.
 */
public abstract class BlockTestSupport {
    /** Two blocks; the first names the image "icon", the second the font "myfont" and the sound "beep". */
    static final String BLOCK_DATA = "{\"type\":\"c\",\"parameters\":[\"icon\",\"go\"]}\n"
            + "{\"type\":\"s\",\"parameters\":[\"myfont\",\"beep\"]}\n";

    HttpServer server;
    File serverData;
    Application app;

    @Before
    public void startServer() throws Exception {
        serverData = Files.createTempDirectory("srv").toFile();
        server = StubServer.start(0, serverData);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("server", 0).edit().putString("server_url", base()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Shares a block as owner with block_data, one zip per '1' of fileSeq (image, font, sound) and
     * one screenshot; returns its shared_id.
     */
    int seedBlock(String owner, String name, String fileSeq, String... tags) throws Exception {
        post("upload?login_id=" + owner + "&file_name=block_data", BLOCK_DATA.getBytes(StandardCharsets.UTF_8));
        String[][] zips = {{"res_image.zip", "icon.png"}, {"res_font.zip", "myfont.ttf"}, {"res_sound.zip", "beep.mp3"}};
        for (int i = 0; i < 3; i++) {
            if (fileSeq.charAt(i) == '1') {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry(zips[i][1]));
                    out.write(new byte[]{1, 2, 3});
                    out.closeEntry();
                }
                post("upload?login_id=" + owner + "&file_name=" + zips[i][0], zip.toByteArray());
            }
        }
        String png = Base64.getEncoder().encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        assertEquals("\"success\"", call("registerBlock", "login_id=" + owner + "&block_name=" + enc(name)
                + "&short_desc=" + enc(name + " in short") + "&file_seq=" + fileSeq
                + "&tags=" + enc(new Gson().toJson(tags)) + "&screen1=" + enc(png)));
        List<?> mine = new Gson().fromJson(call("getMyBlocks", "login_id=" + owner), List.class);
        return ((Number) ((Map<?, ?>) mine.get(0)).get("shared_id")).intValue();
    }

    /** Signs in on the sign-in stand-in that the screen opened and hands its result back. */
    static void signIn(Activity screen, Intent login, String name) {
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) loginScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
        shadowOf(screen).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
    }

    void login(String name) {
        new LoginSession(app).login(name);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** POST api/<name> with a form; the JSON answer as text. */
    String call(String name, String form) throws Exception {
        return post(name, form.getBytes(StandardCharsets.UTF_8));
    }

    String post(String path, byte[] body) throws Exception {
        return ServerFixture.post(base() + "api/" + path, body);
    }
}
