package com.lanvalio.sketch.publish;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import a.a.a.LoginSession;
import a.a.a.ProjectDataStore;
import stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Both replacements on one free port: the app server, and Google Play with the app com.my.app
 * "created in the Play Console" (listing in en-US, version 1 on production). A signed-in user with
 * storage access, a service-account file for the replacement, and local project 601 of com.my.app.
 */
public class PublishFixture {
    public HttpServer server;
    public File serverData;
    public Application app;

    public PublishFixture() throws Exception {
        serverData = Files.createTempDirectory("srv").toFile();
        String seed = "{\"tables\":{\"play_apps\":[{\"package_name\":\"com.my.app\",\"default_language\":\"en-US\","
            + "\"listings\":{\"en-US\":{\"language\":\"en-US\",\"title\":\"Old title\"}},\"images\":{},"
            + "\"apks\":[{\"versionCode\":1}],\"tracks\":{\"production\":{\"track\":\"production\","
            + "\"releases\":[{\"name\":\"1.0\",\"status\":\"completed\",\"versionCodes\":[\"1\"]}]}}}]}}";
        Files.writeString(new File(serverData, "db.json").toPath(), seed);
        server = StubServer.start(0, serverData);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("server", 0).edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new LoginSession(app).login("tester");
        new FileUtil().writeText(AdConfig.getPublishDirectoryPath() + "/service_account.json", serviceAccount());
        HashMap<String, Object> project = new HashMap<>();
        project.put("sc_id", "601");
        project.put("my_app_name", "My App");
        project.put("my_ws_name", "MyApp");
        project.put("my_sc_pkg_name", "com.my.app");
        project.put("sc_ver_code", "1");
        project.put("sc_ver_name", "1.0");
        ProjectDataStore.saveProject("601", project);
        new FileUtil().writeText(AdConfig.getDataDir("601") + "/view", "main");
        png(new File(AdConfig.getIconsDir() + "/601/icon.png"));
    }

    /** A service-account key as the README describes: a fresh RSA key, token_uri on this machine. */
    public String serviceAccount() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
        Map<String, Object> key = new HashMap<>();
        key.put("type", "service_account");
        key.put("project_id", "local");
        key.put("private_key_id", "1");
        key.put("private_key", pem);
        key.put("client_email", "publisher@local.iam.gserviceaccount.com");
        key.put("client_id", "1");
        key.put("token_uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
        return new Gson().toJson(key);
    }

    public static File png(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The replacement's saved state: its tables. */
    public Map<String, List<Map<String, Object>>> tables() throws Exception {
        Map<String, Object> db = new Gson().fromJson(Files.readString(new File(serverData, "db.json").toPath()), new TypeToken<Map<String, Object>>() {}.getType());
        return (Map<String, List<Map<String, Object>>>) db.get("tables");
    }

    public Map<String, Object> playApp() throws Exception {
        return tables().get("play_apps").get(0);
    }

    public void stop() {
        server.stop(0);
    }
}
