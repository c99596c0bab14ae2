/*
 * Tests a language pack's detail screen and the list of one user's languages, with packs shared
 * straight to a StubServer through its HTTP API before each screen opens. The screens load on
 * background threads, so assertions wait with waitFor until the expected text or row appears.
 * Every test starts signed in as "tester" with storage write permission and the server URL stored
 * in the "server" preferences. The static helpers (userId, pack, share, call and the rest) are
 * also used by MySharedLanguageActivityTest, which sets the shared server field to its own server.
 */
package com.lanvalio.sketch.language;

import static com.lanvalio.sketch.shared.ServerFixture.tap;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static com.lanvalio.sketch.HomeScreen.clickEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvalio.sketch.InitActivity;
import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.shared.ServerFixture;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import a.a.a.AdConfig;
import a.a.a.LoginSession;
import stubserver.StubServer;

/**
 * A language pack's detail (J15–J18) and one user's languages (J26, J27) against the replacement
 * server. The helpers serve the other language tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageDetailActivityTest {

    /**
     * Static and package-visible because MySharedLanguageActivityTest assigns its own server here;
     * base() and call() always read this field.
     */
    static HttpServer server;
    Application app;

    @BeforeClass
    public static void up() throws Exception {
        // One server for the whole class, so packs shared in one test can stay for later ones;
        // each test therefore uses its own owner or language code.
        server = StubServer.start(0, Files.createTempDirectory("srv").toFile());
    }

    @AfterClass
    public static void down() {
        server.stop(0);
    }

    @Before
    public void point() {
        app = RuntimeEnvironment.getApplication();
        // Runs again from j26_failedLoadShowsRetryThatReloads to put back the real URL after
        // pointing at a closed port.
        app.getSharedPreferences("server", 0).edit().putString("server_url", base()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new LoginSession(app).login("tester");
    }

    @Test
    public void j15_detailShowsCodeNamesAliasSizeAndCounts() throws Exception {
        // The 18-character owner name checks alias shortening below, which the test expects as its
        // first ten characters followed by two dots.
        share("translatorlongname", "ko", "1.0", "Korean strings");
        // The comment is posted by a different login, fan, so the like count stays at 0 while the
        // comment count becomes 1.
        call("postComment", "login_id=fan&shared_id=" + sharedId("translatorlongname", "ko") + "&comment=Nice");
        LanguageDetailActivity detail = open("translatorlongname", "ko");
        assertEquals("KO", detail.languageCodeView.getText().toString());
        assertEquals("Korean(한국어)", detail.displayNameView.getText().toString());
        assertEquals("Korean(한국어)", detail.getSupportActionBar().getTitle());
        assertEquals("translator..", detail.aliasView.getText().toString());
        // The pack here is ASCII, so its char length equals its byte length; the shown size is
        // that number with " B".
        assertEquals(pack("ko", "1.0", "Meine Sprachen").length() + " B", detail.fileSizeView.getText().toString());
        assertEquals("0", detail.likeCountView.getText().toString());
        // The comment count arrives in a separate load, so it is awaited rather than read at once.
        waitFor(() -> detail.commentCountView.getText().toString().equals("1"));
        TextView description = detail.detailFragment.getView().findViewById(R.id.tv_language_description);
        assertEquals("Korean strings", description.getText().toString());
    }

    @Test
    public void j15_unknownPackWarnsAndCloses() {
        // Builds the screen for a user id and code that no test shares, so the server finds no
        // pack.
        LanguageDetailActivity detail = Robolectric.buildActivity(LanguageDetailActivity.class,
            new Intent().putExtra("user_id", 12345).putExtra("language_code", "xx")).setup().get();
        waitFor(detail::isFinishing);
        assertEquals(app.getString(R.string.no_data_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j16_postedCommentIsListedAndBackReportsTheChange() throws Exception {
        share("owner", "de", "1.0", "German");
        LanguageDetailActivity detail = open("owner", "de");
        View comments = detail.commentFragment.getView();
        ((EditText) comments.findViewById(R.id.et_comment)).setText("Danke");
        comments.findViewById(R.id.bt_comment).performClick();
        waitFor(() -> detail.commentCountView.getText().toString().equals("1"));
        TextView text = comments.findViewById(R.id.tv_comment_text);
        assertEquals("Danke", text.getText().toString());
        // Back after posting a comment reports RESULT_OK, telling the caller the pack changed.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void j17_likeThenUnlike() throws Exception {
        share("owner", "fr", "1.0", "French");
        LanguageDetailActivity detail = open("owner", "fr");
        // The same menu item toggles: the first click likes, the second below unlikes, and each
        // change is awaited in the count.
        shadowOf(detail).clickMenuItem(R.id.menu_language_detail_like);
        waitFor(() -> detail.likeCountView.getText().toString().equals("1"));
        assertTrue(detail.liked);
        // Asks the server directly so the like is confirmed as stored for tester, not only shown
        // on screen.
        assertEquals("true", call("requestLikeState", "login_id=tester&uploader_id=" + userId("owner") + "&language_code=fr"));
        shadowOf(detail).clickMenuItem(R.id.menu_language_detail_like);
        waitFor(() -> detail.likeCountView.getText().toString().equals("0"));
        assertFalse(detail.liked);
    }

    /** J18: the pack's file is installed, its download counted, and the app restarts in that language. */
    @Test
    public void j18_installWritesTheFileAndRestartsInThatLanguage() throws Exception {
        share("owner", "pt", "2.0", "Portuguese");
        LanguageDetailActivity detail = open("owner", "pt");
        tap(detail.actionButton);
        // The install runs in the background; the restart intent is peeked until present, then
        // taken.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent restart = shadowOf(detail).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        // Exact equality, so the restart intent must carry these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
        // The installed file must hold exactly the shared pack's text.
        assertEquals(pack("pt", "2.0", "Meine Sprachen"), new String(Files.readAllBytes(new File(AdConfig.getLanguageFilePath()).toPath()), StandardCharsets.UTF_8));
        SharedPreferences store = app.getSharedPreferences("L01", Context.MODE_PRIVATE);
        // The test expects the L01 preferences to hold the installed pack's owner id, code and
        // version under these three keys.
        assertEquals(userId("owner"), store.getInt("L01I1", 0));
        assertEquals("pt", store.getString("L01I2", ""));
        assertEquals("2.0", store.getString("L01I3", ""));
        // The server's row shows a download count of 1 after the install.
        assertTrue(call("getLanguage", "user_id=" + userId("owner") + "&language_code=pt").contains("\"down_cnt\":1"));

        InitActivity init = Robolectric.buildActivity(InitActivity.class, restart).setup().get();
        // Runs the restart chain (entry activity, then home) to check the app now uses the pack's
        // strings.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(init).getNextStartedActivity()).setup().get();
        clickEntry(home, R.string.home_my_languages);
        MySharedLanguageActivity mine = Robolectric.buildActivity(MySharedLanguageActivity.class,
            shadowOf(home).getNextStartedActivity()).setup().get();
        // The title comes from the installed pack's language_My_shared_languages string, which
        // every shared pack sets to "Meine Sprachen".
        assertEquals("Meine Sprachen", mine.getSupportActionBar().getTitle());
    }

    /** J26 and J27: the home entry lists the signed-in user's languages; a row opens its detail. */
    @Test
    public void j26_j27_oneUsersLanguagesFromHome() throws Exception {
        share("tester", "ja", "1.0", "Japanese");
        share("tester", "es", "1.0", "Spanish");
        // A pack by another user, which must not appear in tester's list of two.
        share("other", "it", "1.0", "Italian");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickEntry(home, R.string.home_user_languages);
        LanguageShowAllActivity all = Robolectric.buildActivity(LanguageShowAllActivity.class,
            shadowOf(home).getNextStartedActivity()).setup().get();
        // Waiting for the holder at position 1 makes sure both rows are bound, not only loaded.
        waitFor(() -> all.languages.size() == 2 && all.recyclerView.findViewHolderForAdapterPosition(1) != null);
        assertEquals("tester's languages", all.getSupportActionBar().getTitle());
        LanguageShowAllActivity.LanguageViewHolder first =
            (LanguageShowAllActivity.LanguageViewHolder) all.recyclerView.findViewHolderForAdapterPosition(0);
        // The test expects "es" first, ahead of "ja", though it was shared second.
        assertEquals("ES", first.codeText.getText().toString());
        assertEquals("Spanish(español)", first.languageText.getText().toString());
        first.itemLayout.performClick();
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(LanguageDetailActivity.class.getName(), open.getComponent().getClassName());
        // The row's intent carries the owner id as userId computes it and the language code, the
        // same extras open() builds.
        assertEquals(userId("tester"), open.getIntExtra("user_id", 0));
        assertEquals("es", open.getStringExtra("language_code"));
    }

    /** J26: a load the server can't answer shows the retry panel; retry loads the list once it is back. */
    @Test
    public void j26_failedLoadShowsRetryThatReloads() throws Exception {
        share("traveller", "nl", "1.0", "Dutch");
        // Packs are shared through base() directly, so only the screen's own loads hit the closed
        // port.
        app.getSharedPreferences("server", 0).edit().putString("server_url", closedPort()).commit();
        LanguageShowAllActivity all = Robolectric.buildActivity(LanguageShowAllActivity.class,
            new Intent().putExtra("user_id", userId("traveller")).putExtra("user_alias", "traveller")).setup().get();
        waitFor(() -> all.offlineLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, all.loadingLayout.getVisibility());
        // Restores the server URL (and signs in as tester again) before retrying.
        point();
        tap(all.retryButton);
        waitFor(() -> all.languages.size() == 1 && all.recyclerView.findViewHolderForAdapterPosition(0) != null);
    }

    // Helpers shared by the language tests

    static LanguageDetailActivity open(String owner, String languageCode) {
        // Builds the detail screen for the owner's pack and waits until its languageCode field is
        // filled before returning.
        LanguageDetailActivity detail = Robolectric.buildActivity(LanguageDetailActivity.class, new Intent()
            .putExtra("user_id", userId(owner)).putExtra("language_code", languageCode)).setup().get();
        waitFor(() -> detail.languageCode != null);
        return detail;
    }

    static int userId(String loginId) {
        // Clears the sign bit so the id is never negative; for example a hash of -5 gives
        // 2147483643. The tests compare screen extras with this value, so it must match the ids
        // the server reports.
        return loginId.hashCode() & 0x7fffffff;
    }

    /** A pack file in strings.xml form with its code, version and one of the app's strings. */
    static String pack(String languageCode, String version, String myLanguagesTitle) {
        // The app reads xmllanguagecode and xmlversion from this file; the third string lets a
        // test tell which pack's strings the app is showing.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
            + "    <string name=\"xmllanguagecode\">" + languageCode + "</string>\n"
            + "    <string name=\"xmlversion\">" + version + "</string>\n"
            + "    <string name=\"language_My_shared_languages\">" + myLanguagesTitle + "</string>\n</resources>\n";
    }

    static void share(String owner, String languageCode, String version, String description) throws Exception {
        // The file goes as Base64 so it survives the form body, and enc then percent-encodes its +
        // / and = characters.
        String fileData = Base64.getEncoder().encodeToString(pack(languageCode, version, "Meine Sprachen").getBytes(StandardCharsets.UTF_8));
        // The server answers a successful upload with a JSON string, quotes included.
        assertEquals("\"upload_success\"", call("uploadLanguage", "login_id=" + owner + "&language_code=" + languageCode
            + "&version=" + version + "&description=" + enc(description) + "&file_data=" + enc(fileData)));
    }

    static long sharedId(String owner, String languageCode) throws Exception {
        String row = call("getLanguage", "user_id=" + userId(owner) + "&language_code=" + languageCode);
        // The greedy leading .* makes the last shared_id in the answer win, e.g.
        // {"shared_id":7,...} gives 7; an answer without one is left whole and parseLong throws.
        return Long.parseLong(row.replaceAll("(?s).*\"shared_id\":(\\d+).*", "$1"));
    }

    static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The address of a local port where no server listens. */
    static String closedPort() throws IOException {
        // The socket is closed on leaving the block, so the returned port normally has no listener
        // and connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    static String enc(String value) throws Exception {
        // Form encoding: spaces become +, so "Korean strings" is sent as Korean+strings.
        return URLEncoder.encode(value, "UTF-8");
    }

    /** POST api/<name> with a form; the JSON answer as text. */
    static String call(String name, String form) throws Exception {
        return ServerFixture.post(base() + "api/" + name, form.getBytes(StandardCharsets.UTF_8));
    }
}
