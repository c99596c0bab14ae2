/*
 * Drives the real screens under Robolectric against a local stub HTTP server that serves a fresh
 * temporary folder. Each test first seeds that folder, either through shareProject or by writing
 * db.json by hand, and then calls startServer, which writes the projects table and stores the
 * server's base URL in the "server" preferences. A row shared after startServer would never reach
 * db.json. Screen results arrive asynchronously, so waitUntil polls: it advances the main looper,
 * checks a condition, sleeps, and fails the test after 500 rounds.
 */
package com.lanvalio.sketch.tools;

import static com.lanvalio.sketch.HomeScreen.clickEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.competition.CompetitionSubmitActivity;
import com.lanvalio.sketch.competition.CompetitionTermsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import a.a.a.AdConfig;
import a.a.a.LoginSession;
import a.a.a.ProjectDataStore;
import stubserver.StubServer;

/**
 * Local projects and tools from the home screen: import a shared project from a link (J12, J13),
 * enter the competition (J8, J9), create a key store (J14), and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectToolsTest {
    /**
     * The full file set of a shared project beside its "project" JSON. shareProject wraps each
     * ".zip" name in an archive whose single entry.txt holds that name, so an import can be traced
     * by reading entry.txt back. importRefusals leaves out data.zip to make the import fail.
     */
    private static final String[] PROJECT_FILES = {"icon.png", "data.zip", "res_image.zip", "res_sound.zip", "res_font.zip"};

    /**
     * Root served by the stub server; setUp makes a new one for every test, so seeded files do not
     * carry over.
     */
    private File serverDir;
    /**
     * Stays null in tests that never call startServer, such as the key store test, which is why
     * stopServer checks it.
     */
    private HttpServer server;
    private Application app;
    /**
     * Rows added by shareProject and written as db.json's projects table by startServer. JUnit 4
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<Object> projects = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        serverDir = Files.createTempDirectory("srv").toFile();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** J12, J13: the link's project is shown and imported as a new local project with the server's files. */
    @Test
    public void importFromLinkMakesLocalProject() throws Exception {
        // The expiry uses the yyyyMMddHHmmss form; the screen shows 29991231235959 as "2999-12-31
        // 23:59:59", as checked below.
        shareProject("k1", "Notes", "29991231235959", PROJECT_FILES);
        startServer();

        // openImport returns only once expireText is filled, which means the link's details have
        // loaded.
        ImportProjectActivity screen = openImport("k1");
        assertEquals("ann", screen.aliasText.getText().toString());
        // Shown from the row's pkg_name, which shareProject sets to "com.ann." plus the key.
        assertEquals("com.ann.k1", screen.pkgNameText.getText().toString());
        assertTrue(screen.expireText.getText().toString().endsWith("left (2999-12-31 23:59:59)"));
        assertEquals(View.VISIBLE, screen.importButton.getVisibility());

        screen.importButton.performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.import_project_success_root, "Notes"), shadowOf(dialog).getMessage());
        List<HashMap<String, Object>> local = ProjectDataStore.getProjects();
        assertEquals(1, local.size());
        // The local id is 601, not the "5" in the server's project file, so the import gives the
        // project its own id.
        assertEquals("601", local.get(0).get("sc_id"));
        assertEquals("Notes", local.get(0).get("my_app_name"));
        // Each archive is extracted to its own place. Reading entry.txt shows which server file
        // landed where: data.zip in the data folder, res_font.zip under fonts/601.
        assertEquals("data.zip", read(AdConfig.getDataDir("601") + "/entry.txt"));
        assertEquals("res_font.zip", read(AdConfig.getFontsDirectoryPath() + "/601/entry.txt"));
        // icon.png is copied as is, and shareProject wrote its bytes as the text "icon.png".
        assertEquals("icon.png", read(AdConfig.getIconsDir() + "/601/icon.png"));

        // The dialog closes the screen; as the task root it opens the home screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued before the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** An expired link hides import; a missing server file fails the import; an unknown link closes the screen. */
    @Test
    public void importRefusals() throws Exception {
        // The 2000 date lies in the past; "part" has every file except data.zip.
        shareProject("old", "Old", "20000101000000", PROJECT_FILES);
        shareProject("part", "Part", "29991231235959", "icon.png", "res_image.zip", "res_sound.zip", "res_font.zip");
        startServer();

        ImportProjectActivity expired = openImport("old");
        // The details still load for an expired link, but the import button is hidden.
        assertEquals(View.GONE, expired.importButton.getVisibility());
        assertTrue(expired.expireText.getText().toString().startsWith("Expired (2000-01-01"));

        ImportProjectActivity partial = openImport("part");
        partial.importButton.performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.import_project_failed), shadowOf(dialog).getMessage());
        // A failed import adds no local project.
        assertTrue(ProjectDataStore.getProjects().isEmpty());

        // Built straight from linkIntent instead of through openImport, because openImport waits
        // for expiry details. Here the test waits for the screen to finish instead.
        ImportProjectActivity unknown = Robolectric.buildActivity(ImportProjectActivity.class, linkIntent("none")).setup().get();
        waitUntil(unknown::isFinishing);
        assertEquals(app.getString(R.string.common_error_retry), ShadowToast.getTextOfLatestToast());
    }

    /** J8, J9: accepting the terms opens the submit screen; the chosen project's files are entered, also after a recreation. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void submitSendsChosenProject() throws Exception {
        // A hand-made db.json with one competition, id 1. No project is shared, so startServer
        // leaves this file as written.
        Files.writeString(new File(serverDir, "db.json").toPath(),
                "{\"tables\":{\"competitions\":[{\"competition_id\":1,\"title\":\"Winter\"}]}}");
        startServer();
        // The entry folder checked at the end is named by this session's user id.
        new LoginSession(app).login("ann");
        HashMap<String, Object> project = new HashMap<>();
        project.put("sc_id", "601");
        project.put("my_app_name", "Notes");
        // Only 601 is marked with a custom icon and gets an icon file below; 602 has neither.
        project.put("custom_icon", true);
        ProjectDataStore.saveProject("601", project);
        ProjectDataStore.saveProject("602", new HashMap<>(Map.of("sc_id", "602", "my_app_name", "Other")));
        // Fixed icon bytes, compared byte for byte with the uploaded copy at the end.
        byte[] icon = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        new File(AdConfig.getIconsDir(), "601").mkdirs();
        Files.write(new File(AdConfig.getIconsDir(), "601/icon.png").toPath(), icon);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickEntry(home, R.string.home_competition_terms);
        // Home asks for the terms screen's result. The test builds that screen from the recorded
        // intent and hands its result code back to home by hand.
        ShadowActivity.IntentForResult termsRequest = shadowOf(home).getNextStartedActivityForResult();
        CompetitionTermsActivity terms = Robolectric.buildActivity(CompetitionTermsActivity.class, termsRequest.intent).setup().get();
        // The agreement box is ticked before accept is pressed.
        terms._cb_agreement.performClick();
        terms._btn_accept.performClick();
        shadowOf(home).receiveResult(termsRequest.intent, shadowOf(terms).getResultCode(), null);
        Intent open = shadowOf(home).getNextStartedActivity();
        // Home then opens the submit screen for competition 1 from db.json.
        assertEquals(1, open.getIntExtra("competition_id", -1));

        // Recreated, as after a rotation, the screen keeps the competition it was opened for.
        CompetitionSubmitActivity submit = Robolectric.buildActivity(CompetitionSubmitActivity.class, open).setup().visible().recreate().get();
        // Project 601 was saved without a version. The row shows "1.0(1)", and the next check
        // shows the screen stored "1" as its version code.
        assertEquals("1.0(1)", ((TextView) submit._rv_sketch.getChildAt(0).findViewById(R.id._tv_sc_ver)).getText().toString());
        assertEquals("1", ProjectDataStore.getProject("601").get("sc_ver_code"));
        // The YouTube URL is checked before the project choice, so an empty URL gives the URL
        // error first.
        submit._btn_submit.performClick();
        assertEquals(app.getString(R.string.competition_apply_error_youtube_url_invalid), ShadowToast.getTextOfLatestToast());
        // The stored URL in db.json has no surrounding spaces, so the screen trims it.
        submit._et_youtube.setText(" https://youtu.be/abc ");
        submit._btn_submit.performClick();
        assertEquals(app.getString(R.string.competition_apply_error_need_to_select_project), ShadowToast.getTextOfLatestToast());

        // Tapping the row selects the project, which shows its selected mark.
        submit._rv_sketch.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, submit._rv_sketch.getChildAt(0).findViewById(R.id._iv_selected).getVisibility());
        submit._btn_submit.performClick();
        // Submission finishes the screen only after the upload completes, hence the wait.
        waitUntil(submit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        assertEquals(app.getString(R.string.competition_apply_message_complete_applying), ShadowToast.getTextOfLatestToast());

        long userId = new LoginSession(app).getUserId();
        // Entries go to files/competition/<competition id>/<user id>.
        File entry = new File(serverDir, "files/competition/1/" + userId);
        assertTrue(read(entry + "/project").contains("\"my_app_name\":\"Notes\""));
        assertTrue(Arrays.equals(icon, Files.readAllBytes(new File(entry, "icon.png").toPath())));
        assertTrue(read(serverDir + "/db.json").contains("\"youtube_url\":\"https://youtu.be/abc\""));
        // The login session keeps the user info as JSON in the "login_session" preferences.
        assertTrue(app.getSharedPreferences("login_session", 0).getString("user_info", "").contains("\"login_id\":\"ann\""));
    }

    /** J14: the key store opens with the given password and holds the alias with the given subject. */
    @Test
    public void newKeyStoreHoldsAliasAndSubject() throws Exception {
        // The screen is opened with write access already granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickEntry(home, R.string.home_new_key_store);
        NewKeyStoreActivity screen = Robolectric.buildActivity(NewKeyStoreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        File keyStore = new File(AdConfig.getKeyStorePath());
        // The values follow the field order CN, OU, O, L, ST, C. The certificate's subject is
        // checked against this order below.
        String[] subject = {"Ann Lee", "Apps", "Ann Co", "Seoul", "Seoul", "KR"};
        EditText[] fields = {screen.cnInput, screen.ouInput, screen.oInput, screen.lInput, screen.stInput, screen.countryInput};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(subject[i]);
        }
        screen.aliasInput.setText("upload");

        // Too short, then two different passwords: refused, nothing written.
        screen.passwordInput.setText("abc");
        screen.confirmPasswordInput.setText("abc");
        screen.findViewById(R.id.btn_confirm).performClick();
        // "abc" has 3 characters, below the allowed 4 to 32, so the error appears on the password
        // layout.
        assertEquals(app.getString(R.string.keystore_error_length, 4, 32), ((TextInputLayout) screen.findViewById(R.id.til_password)).getError().toString());
        // Different passwords are refused with a toast. The password field is cleared, and no key
        // store file is written.
        screen.passwordInput.setText("secret1");
        screen.confirmPasswordInput.setText("secret2");
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals(app.getString(R.string.keystore_password_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals("", screen.passwordInput.getText().toString());
        assertFalse(keyStore.exists());

        screen.passwordInput.setText("secret1");
        screen.confirmPasswordInput.setText("secret1");
        screen.findViewById(R.id.btn_confirm).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.keystore_created), shadowOf(dialog).getMessage());
        // Loading as PKCS12 with "secret1" proves both the format and the password, since either
        // mismatch makes load throw.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "secret1".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("upload");
        assertEquals("CN=Ann Lee,OU=Apps,O=Ann Co,L=Seoul,ST=Seoul,C=KR", certificate.getSubjectX500Principal().getName());
        // A key entry holds the private key, not just the certificate.
        assertTrue(store.isKeyEntry("upload"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the success dialog returns RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    // Server seeds and screen helpers

    /** A shared project as the server keeps it: a projects row and its files under files/project/<url_id>/. */
    private void shareProject(String urlId, String appName, String expireDate, String... files) throws Exception {
        // Every shared row belongs to user 7 with alias "ann", which the import screen shows as
        // the alias.
        HashMap<String, Object> row = new HashMap<>();
        row.put("url_id", urlId);
        row.put("user_id", 7);
        row.put("alias", "ann");
        row.put("app_name", appName);
        row.put("pkg_name", "com.ann." + urlId);
        row.put("package_name", "com.ann." + urlId);
        row.put("expire_dt", expireDate);
        projects.add(row);
        File dir = new File(serverDir, "files/project/" + urlId);
        // The server's project file carries sc_id "5", which the import replaces with a local id.
        writeFile(dir + "/project", "{\"sc_id\":\"5\",\"my_app_name\":\"" + appName + "\"}");
        for (String name : files) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            // A zip holding one entry.txt with the file's own name. Any other file is written as
            // its name's bytes.
            if (name.endsWith(".zip")) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("entry.txt"));
                    out.write(bytes);
                }
                bytes = zip.toByteArray();
            }
            Files.write(new File(dir, name).toPath(), bytes);
        }
    }

    private void startServer() throws Exception {
        // Writes db.json only when rows were shared, so a hand-written db.json, as in the submit
        // test, is kept.
        if (!projects.isEmpty()) {
            Files.writeString(new File(serverDir, "db.json").toPath(), new Gson().toJson(Map.of("tables", Map.of("projects", projects))));
        }
        // Port 0 is passed, so the URL below is built from the port the server reports.
        server = StubServer.start(0, serverDir);
        // commit writes synchronously, so the URL is stored before any screen reads it.
        app.getSharedPreferences("server", 0).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    /**
     * The link is the intent's data, which the screen resolves through DynamicLinks.
     */
    private Intent linkIntent(String key) {
        Intent intent = new Intent(app, ImportProjectActivity.class);
        intent.setData(Uri.parse("http://127.0.0.1/project/" + key));
        return intent;
    }

    /** Types the link on the home screen, taps its entry and waits for the project's details. */
    private ImportProjectActivity openImport(String key) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The link typed on the home screen is what its import entry passes on to
        // ImportProjectActivity.
        home.linkInput.setText("http://127.0.0.1/project/" + key);
        clickEntry(home, R.string.home_import_project);
        ImportProjectActivity screen = Robolectric.buildActivity(ImportProjectActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(() -> screen.expireText.getText().length() > 0);
        return screen;
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so it is excluded to wait past the progress
     * dialog for the result dialog.
     */
    private static AlertDialog waitForDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each round advances the main looper's clock 20 ms and sleeps 10 ms of real time. 500 rounds
     * give at least about 5 s of wall time before the test fails.
     */
    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                // One more idle runs whatever the change that met the condition has queued.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so BooleanSupplier callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    private static void writeFile(String path, String text) throws Exception {
        File file = new File(path);
        // Files.writeString does not create folders, so the parent chain is made first.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(String path) throws Exception {
        // Files.readString decodes UTF-8, which matches how these files were written.
        return Files.readString(new File(path).toPath());
    }
}
