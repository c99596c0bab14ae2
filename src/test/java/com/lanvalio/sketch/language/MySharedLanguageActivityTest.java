/*
 * Tests the signed-in user's list of shared language packs, uploading a new pack and re-uploading
 * one, against a StubServer this class starts and stores in LanguageDetailActivityTest.server, so
 * the shared helpers reach it. A test seeds packs with share(), signs in as its own user through
 * openList and waits until the list and its rows are bound. The local language file written by
 * writeLocalFile is what the add and modify flows read their code and version from. Each dialog
 * step is driven from ShadowAlertDialog, and results are passed back by calling onActivityResult
 * directly.
 */
package com.lanvalio.sketch.language;

import static com.lanvalio.sketch.shared.ServerFixture.tap;
import static com.lanvalio.sketch.language.LanguageDetailActivityTest.call;
import static com.lanvalio.sketch.language.LanguageDetailActivityTest.closedPort;
import static com.lanvalio.sketch.language.LanguageDetailActivityTest.pack;
import static com.lanvalio.sketch.language.LanguageDetailActivityTest.share;
import static com.lanvalio.sketch.language.LanguageDetailActivityTest.userId;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.sketch.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.FileUtil;
import a.a.a.LoginSession;
import stubserver.StubServer;

/**
 * My shared languages (J19–J24), sharing a new language file (LanguageUploadActivity) and
 * re-uploading one (LanguageModifyActivity, J25) against the replacement server. Each test signs
 * in as its own user, so each sees only its own packs.
 */
@RunWith(RobolectricTestRunner.class)
public class MySharedLanguageActivityTest {

    Application app;

    @BeforeClass
    public static void up() throws Exception {
        // Assigns the other class's static field, since base(), call() and share() read the server
        // only from there.
        LanguageDetailActivityTest.server = StubServer.start(0, Files.createTempDirectory("srv").toFile());
    }

    @AfterClass
    public static void down() {
        LanguageDetailActivityTest.server.stop(0);
    }

    @Before
    public void point() {
        app = RuntimeEnvironment.getApplication();
        // Unlike the detail tests, this signs in no one; each test signs in as its own user so
        // each sees only its own packs.
        app.getSharedPreferences("server", 0).edit().putString("server_url", LanguageDetailActivityTest.base()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void j19_uploadedPackIsListedWithCodeAndVersion() throws Exception {
        share("lister", "ko", "1.2", "Korean");
        // Another user's pack, shared to show that only lister's single pack is listed.
        share("someone", "ja", "1.0", "Japanese");
        MySharedLanguageActivity mine = openList("lister", 1);
        MySharedLanguageActivity.ViewHolder row = row(mine, 0);
        assertEquals("KO", row.languageCodeView.getText().toString());
        assertEquals("Korean(한국어)", row.displayNameView.getText().toString());
        // The version is shown with a "Ver " prefix.
        assertEquals("Ver 1.2", row.versionView.getText().toString());
        assertEquals("lister", row.aliasView.getText().toString());
    }

    /** J19: a load the server can't answer shows the retry layout; retry loads the list once it is back. */
    @Test
    public void j19_failedLoadShowsRetryThatReloads() throws Exception {
        share("retrier", "hu", "1.0", "Hungarian");
        // Signed in before switching to the closed port, so the first load fails while the session
        // is valid.
        new LoginSession(app).login("retrier");
        app.getSharedPreferences("server", 0).edit().putString("server_url", closedPort()).commit();
        MySharedLanguageActivity mine = Robolectric.buildActivity(MySharedLanguageActivity.class).setup().get();
        waitFor(() -> mine.emptyLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mine.progressLayout.getVisibility());
        // Restores the working URL before the retry.
        point();
        tap(mine.retryButton);
        waitFor(() -> mine.languageList.size() == 1 && row(mine, 0) != null);
    }

    /** J20: the FAB shares the local strings.xml; a second upload of the same code is refused. */
    @Test
    public void j20_shareANewLanguageFile() throws Exception {
        MySharedLanguageActivity mine = openList("sharer", 0);
        assertEquals(View.VISIBLE, mine.emptyText.getVisibility());
        mine.addButton.performClick();
        // With no local language file, the add button shows a not-found dialog instead of starting
        // the upload.
        assertEquals(app.getString(R.string.language_File_not_found), shadowOf(latestDialog()).getTitle());

        writeLocalFile(pack("nl", "1.0", "Mijn talen"));
        mine.addButton.performClick();
        // Confirms the dialog shown for the local file, which starts the upload screen for a
        // result.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult upload = shadowOf(mine).getNextStartedActivityForResult();
        // The test expects request code 404 and the code and version read from the local file as
        // extras.
        assertEquals(404, upload.requestCode);
        assertEquals("1.0", upload.intent.getStringExtra("xmlversion"));
        assertEquals("nl", upload.intent.getStringExtra("xmllanguagecode"));

        LanguageUploadActivity first = Robolectric.buildActivity(LanguageUploadActivity.class, upload.intent).setup().get();
        // The upload screen names the language by its own name, Nederlands for nl.
        assertEquals("Nederlands", first.languageNameText.getText().toString());
        first.descriptionInput.setText("Dutch strings");
        // Taken before submitting so completeDialog can wait for a different, newer dialog; the
        // progress dialog is also an AlertDialog.
        AlertDialog uploadDialog = latestDialog();
        tap(first.submitButton);
        completeDialog(uploadDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());

        // Robolectric delivers no result here, so the upload result is given to the list by hand,
        // which reloads it.
        mine.onActivityResult(404, Activity.RESULT_OK, null);
        waitFor(() -> mine.languageList.size() == 1);
        assertEquals("Dutch strings", call("getLanguage", "user_id=" + userId("sharer") + "&language_code=nl")
            .replaceAll("(?s).*\"description\":\"([^\"]*)\".*", "$1"));
        // Back after an upload reports RESULT_OK to the caller.
        mine.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());

        // Reuses the same upload intent, so this asks to upload nl again for the same user.
        LanguageUploadActivity second = Robolectric.buildActivity(LanguageUploadActivity.class, upload.intent).setup().get();
        second.descriptionInput.setText("Again");
        tap(second.submitButton);
        waitFor(() -> app.getString(R.string.language_error_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        // On this refusal the screen shows a toast and stays open.
        assertFalse(second.isFinishing());
    }

    @Test
    public void j21_modifyOpensTheModifyScreenWithTheLocalVersion() throws Exception {
        share("modifier", "sv", "1.0", "Swedish");
        // The local file has version 1.1, newer than the shared 1.0, and the modify intent must
        // carry the local one.
        writeLocalFile(pack("sv", "1.1", "Mina språk"));
        MySharedLanguageActivity mine = openList("modifier", 1);
        MySharedLanguageButtonLayout buttons = buttons(mine);
        // The row's buttons start hidden and the more button shows them.
        assertEquals(View.GONE, buttons.getVisibility());
        row(mine, 0).moreButton.performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        buttons.modifyButton.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult modify = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(LanguageModifyActivity.class.getName(), modify.intent.getComponent().getClassName());
        // The modify screen uses the same request code 404 as the upload screen.
        assertEquals(404, modify.requestCode);
        assertEquals(userId("modifier"), modify.intent.getIntExtra("user_id", 0));
        assertEquals("sv", modify.intent.getStringExtra("language_code"));
        assertEquals("1.1", modify.intent.getStringExtra("xmlversion"));
        assertEquals("sv", modify.intent.getStringExtra("xmllanguagecode"));
    }

    /** J21's checks: each failure shows its error dialog and opens nothing. */
    @Test
    public void modifyChecksVersionAndCode() throws Exception {
        MySharedLanguageActivity mine = openList("checker", 0);
        // Only language_code is set, the one field of the row these checks compare against.
        HashMap<String, Object> row = new HashMap<>();
        row.put("language_code", "sv");
        // Each case is version, local language code and expected message; both empty gives a
        // combined message, checked before the single-field checks.
        String[][] cases = {
            {"", "", app.getString(R.string.language_No_name_and_version_code_Please_enter_your_name_if_you_want_to_share)},
            {"", "sv", app.getString(R.string.language_No_version_Please_enter_your_version)},
            {"1.0.0-beta12", "sv", app.getString(R.string.language_Please_enter_less_than_10_words_for_version, 10)},
            {"1.0", "", app.getString(R.string.language_No_language_code_Please_enter_your_language_code)},
            {"1.0", "SV", app.getString(R.string.language_Failed_to_load_XML_Please_check_the_language_code)},
        };
        for (String[] check : cases) {
            mine.validateAndOpenLanguageModify(row, check[0], check[1]);
            // Each failed check shows its own dialog; the newest dialog's message is compared.
            assertEquals(check[2], shadowOf(latestDialog()).getMessage());
        }
        // No case may open the modify screen.
        assertNull(shadowOf(mine).getNextStartedActivity());
    }

    @Test
    public void j22_downloadAndImportWritesTheFileBelowTheRoot() throws Exception {
        share("importer", "fi", "1.0", "Finnish");
        MySharedLanguageActivity mine = openList("importer", 1);
        row(mine, 0).moreButton.performClick();
        buttons(mine).downloadButton.performClick();
        // The downloaded file is named from the language code with a _myshared suffix in the
        // download folder.
        File imported = new File(AdConfig.getLanguageDownloadPath(), "strings_fi_myshared.xml");
        // The result dialog appears after a background download, so the test waits for its message
        // view.
        waitFor(() -> ((TextView) latestDialog().findViewById(R.id.tv_message)) != null);
        // The message shows the path below the storage root, not the full file path.
        assertEquals("/lang/strings_fi_myshared.xml", ((TextView) latestDialog().findViewById(R.id.tv_message)).getText().toString());
        assertEquals(pack("fi", "1.0", "Meine Sprachen"), new FileUtil().readFile(imported.getPath()));
    }

    @Test
    public void j23_deleteRemovesThePack() throws Exception {
        share("deleter", "da", "1.0", "Danish");
        MySharedLanguageActivity mine = openList("deleter", 1);
        row(mine, 0).moreButton.performClick();
        buttons(mine).deleteButton.performClick();
        waitFor(() -> mine.languageList.isEmpty() && mine.emptyText.getVisibility() == View.VISIBLE);
        // The server answers an empty JSON array once the user's only pack is deleted.
        assertEquals("[]", call("getUserLanguages", "user_id=" + userId("deleter")));
    }

    @Test
    public void j24_rowOpensItsDetail() throws Exception {
        share("opener", "el", "1.0", "Greek");
        MySharedLanguageActivity mine = openList("opener", 1);
        row(mine, 0).itemLayout.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(LanguageDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The row opens the detail screen for a result with request code 406, passing the owner id
        // and code.
        assertEquals(406, detail.requestCode);
        assertEquals(userId("opener"), detail.intent.getIntExtra("user_id", 0));
        assertEquals("el", detail.intent.getStringExtra("language_code"));
    }

    /** J25: the stored description is shown; an empty one sends nothing; a save re-uploads the local file. */
    @Test
    public void j25_modifyReuploadsTheLocalFile() throws Exception {
        share("editor", "cs", "1.0", "Old text");
        new LoginSession(app).login("editor");
        // An extra comment line makes the new file's size differ from the shared one, so the
        // file_size check below proves the file was sent again.
        String newFile = pack("cs", "1.1", "Moje jazyky") + "<!-- new -->\n";
        writeLocalFile(newFile);
        LanguageModifyActivity modify = Robolectric.buildActivity(LanguageModifyActivity.class, new Intent()
            .putExtra("user_id", userId("editor")).putExtra("language_code", "cs")
            .putExtra("xmlversion", "1.1").putExtra("xmllanguagecode", "cs")).setup().get();
        // The stored pack loads in the background; languageInfo is non-null once it has arrived.
        waitFor(() -> modify.languageInfo != null);
        assertEquals("Old text", modify.descriptionInput.getText().toString());
        // The version shown is the one from the intent, i.e. the local file's version, not the
        // stored 1.0.
        assertEquals("1.1", modify.versionText.getText().toString());
        assertEquals("čeština", modify.languageNameText.getText().toString());

        modify.descriptionInput.setText("");
        tap(modify.submitButton);
        // An empty description moves focus to the input and sends nothing; the server still holds
        // version 1.0.
        assertTrue(modify.descriptionInput.hasFocus());
        assertTrue(call("getLanguage", "user_id=" + userId("editor") + "&language_code=cs").contains("\"version\":\"1.0\""));

        modify.descriptionInput.setText("New text");
        tap(modify.submitButton);
        // With null as previous, any newer AppDialog counts as the completion dialog.
        completeDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        String row = call("getLanguage", "user_id=" + userId("editor") + "&language_code=cs");
        assertTrue(row.contains("\"version\":\"1.1\"") && row.contains("\"description\":\"New text\""));
        // The new file is ASCII, so its char length is its byte size on the server.
        assertTrue(row.contains("\"file_size\":" + newFile.length()));
        // The stored local version in the L01 preferences becomes 1.1 after the save.
        assertEquals("1.1", app.getSharedPreferences("L01", Context.MODE_PRIVATE).getString("L01I3", ""));
    }

    MySharedLanguageActivity openList(String user, int rows) {
        new LoginSession(app).login(user);
        MySharedLanguageActivity mine = Robolectric.buildActivity(MySharedLanguageActivity.class).setup().get();
        // Waits until the list is visible with exactly the expected count and, when rows is above
        // 0, until the last row's holder is bound, so row() lookups return non-null.
        waitFor(() -> mine.recyclerView.getVisibility() == View.VISIBLE && mine.languageList.size() == rows
            && (rows == 0 || mine.recyclerView.findViewHolderForAdapterPosition(rows - 1) != null));
        return mine;
    }

    static MySharedLanguageActivity.ViewHolder row(MySharedLanguageActivity mine, int position) {
        return (MySharedLanguageActivity.ViewHolder) mine.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static MySharedLanguageButtonLayout buttons(MySharedLanguageActivity mine) {
        // The button layout lives in row 0's buttonContainer as its first child, so this helper
        // only works for the first row.
        return (MySharedLanguageButtonLayout) row(mine, 0).buttonContainer.getChildAt(0);
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen's own dialog shown after previous (the progress dialog is an AlertDialog too). */
    static AlertDialog completeDialog(AlertDialog previous) {
        // Waits for an AppDialog that is not the one passed in, skipping the progress dialog and
        // any earlier dialog.
        waitFor(() -> latestDialog() instanceof AppDialog && latestDialog() != previous);
        return latestDialog();
    }

    static void writeLocalFile(String text) {
        // This is the same path that an installed pack is written to, so the add and modify flows
        // read whatever file is at it.
        new FileUtil().writeText(AdConfig.getLanguageFilePath(), text);
    }
}
