/*
 * Robolectric tests of the published-apps list screen, run against a server fixture that is
 * created fresh before each test and stopped after it. publishOnServer uploads project 601's files
 * and registers a publication so the list has rows to show. openList builds the screen and waits
 * for its first load to finish, and row reaches into a laid-out list row. The tests cover opening
 * the store page, updating and importing from a row, a failed import, the account-settings key
 * file, and the offline view with its reload button.
 */
package com.lanvalio.sketch.publish;

import static com.lanvalio.sketch.publish.PublishActivityTest.startedForResult;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.common.net.MediaType;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.publish.account.PublishAccountSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import a.a.a.ZipUtil;
import a.a.a.FileUploader;
import a.a.a.ProjectDataStore;
import a.a.a.ServerApi;

@RunWith(RobolectricTestRunner.class)
public class ManagePublishActivityTest {
    /**
     * Replaced for every test, so server data and tables written in one test do not reach the
     * next; it also supplies serverData, app and serviceAccount.
     */
    private PublishFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PublishFixture();
    }

    @After
    public void down() {
        fixture.stop();
    }

    /** Publishes project 601 on the app server the way PublishCompleteActivity sends it. */
    private void publishOnServer(String packageName) {
        // The same map is reused: the file uploads run while it holds only the login and session
        // entries, and the package and version entries are added only after them.
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_id", "tester");
        params.put("session_id", "");
        FileUtil files = new FileUtil();
        new FileUploader(null).upload(params, new UploadFileBean(MediaType.PLAIN_TEXT_UTF_8, "project", ""),
            files.readBytes(AdConfig.getProjectDir("601") + "/project"));
        new FileUploader(null).upload(params, new UploadFileBean(MediaType.PNG, "icon.png", ""), files.readBytes(AdConfig.getIconsDir() + "/601/icon.png"));
        new FileUploader(null).upload(params, new UploadFileBean(MediaType.ZIP, "data.zip", ""), new ZipUtil().zipToBytes(AdConfig.getDataDir("601")));
        // The three resource archives are sent as empty byte arrays, so the publication has no
        // image, sound or font resources.
        for (String name : new String[]{"res_image.zip", "res_sound.zip", "res_font.zip"}) {
            new FileUploader(null).upload(params, new UploadFileBean(MediaType.ZIP, name, ""), new byte[0]);
        }
        params.put("package_name", packageName);
        params.put("app_name", "My App");
        params.put("ver_code", "1");
        params.put("ver_name", "1.0");
        // Any reply other than "success" fails the calling test here, before the list is even
        // opened.
        assertEquals("success", new ServerApi().publishProject(params));
    }

    private ManagePublishActivity openList() throws Exception {
        ManagePublishActivity list = Robolectric.buildActivity(ManagePublishActivity.class).setup().get();
        // The hidden loading view marks the end of the first load, so publishList is filled before
        // a test reads it.
        waitFor(() -> list.loadingView.getVisibility() == View.GONE);
        return list;
    }

    private static View row(ManagePublishActivity list, int position, int viewId) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here instead of returning a view.
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    @Test
    public void rowsOpenTheStoreAnUpdateAndAnImport() throws Exception {
        publishOnServer("com.my.app");
        publishOnServer("com.other.app");
        ManagePublishActivity list = openList();
        assertEquals(2, list.publishList.size());
        // The tests do not assume the row order from the server, so mine is the index of
        // com.my.app and 1 - mine the other row: 0 gives 1, and 1 gives 0.
        int mine = "com.my.app".equals(((HashMap<?, ?>) list.publishList.get(0)).get("package_name")) ? 0 : 1;

        // J31: the card opens the app's store page.
        row(list, mine, R.id.cv_published_app).performClick();
        // The market URI carries the row's package name as its id.
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals("market://details?id=com.my.app", store.getDataString());

        // J30: an update of the local project with that package; none for the other package.
        row(list, mine, R.id.layout_edit).performClick();
        // startedForResult skips any earlier starts until it finds request code 701; sc_id "601"
        // is the local project whose package matches this row.
        assertEquals("601", startedForResult(list, 701).intent.getStringExtra("sc_id"));
        row(list, 1 - mine, R.id.layout_edit).performClick();
        // Kept so the wait after the import can tell a new dialog from this one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.manage_publish_no_project_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // J32: the published project comes back as a new local project.
        row(list, mine, R.id.layout_delete).performClick();
        // Waits until the newest dialog is neither the dismissed one nor a progress dialog, which
        // means the import result is showing and not its spinner.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(list.getString(R.string.import_project_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // 601 already exists, so the imported copy is saved under the next id, 602.
        HashMap<String, Object> imported = ProjectDataStore.getProject("602");
        assertEquals("com.my.app", imported.get("my_sc_pkg_name"));
        assertTrue(new File(AdConfig.getDataDir("602") + "/view").isFile());
        // The temporary folder named after the package is gone once the import finishes.
        assertFalse(new File(AdConfig.getTempPath() + "/com.my.app").exists());
    }

    /** J32: a published file missing on the server fails the import, and no local project is saved. */
    @Test
    public void importWithAMissingFileFailsAndSavesNoProject() throws Exception {
        publishOnServer("com.my.app");
        ManagePublishActivity list = openList();
        // Read through Number so the check works whatever numeric type the row holds.
        long publishId = ((Number) ((HashMap<?, ?>) list.publishList.get(0)).get("publish_id")).longValue();
        // assertTrue also confirms the file was present in the server's storage before it is
        // deleted.
        assertTrue(new File(fixture.serverData, "files/publish/" + publishId + "/data.zip").delete());
        row(list, 0, R.id.layout_delete).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(list.getString(R.string.import_project_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A null project shows that the failed import left no partial local project behind.
        assertNull(ProjectDataStore.getProject("602"));
    }

    @Test
    public void accountSettingsKeepTheServiceAccountFile() throws Exception {
        // J33: the menu opens the settings; only a service-account key is kept.
        ManagePublishActivity list = openList();
        // Nothing was published in this test, so the list shows its empty layout.
        assertEquals(View.VISIBLE, list.emptyLayout.getVisibility());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_account_settings));
        ShadowActivity.IntentForResult request = startedForResult(list, 700);
        // Opened from the menu, the settings screen is not a new setting; the default of true
        // makes a missing extra fail this check.
        assertFalse(request.intent.getBooleanExtra("isNewSetting", true));
        File keyFile = new File(PublishAccountSettingActivity.getKeyFilePath());
        // Deleted first so that a file found later can only come from the save below.
        keyFile.delete();
        PublishAccountSettingActivity settings = Robolectric.buildActivity(PublishAccountSettingActivity.class, request.intent).setup().get();
        // An authorized_user credential is not a service-account key, so saving it writes no file.
        settings.keyEdit.setText("{\"type\":\"authorized_user\"}");
        settings.findViewById(R.id.btn_save).performClick();
        assertFalse(keyFile.exists());
        String key = fixture.serviceAccount();
        settings.keyEdit.setText(key);
        settings.findViewById(R.id.btn_save).performClick();
        // RESULT_OK comes only after the valid key is saved, and the file then holds exactly the
        // typed text.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(key, new FileUtil().readFile(keyFile.getPath()));

        // J34: without the file the wizard asks for it and opens the settings as a new setting.
        keyFile.delete();
        // Simulates returning from the settings screen after the key file was removed; the list
        // then finishes.
        list.onActivityResult(700, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
        PublishActivity wizard = Robolectric.buildActivity(PublishActivity.class).setup().get();
        // The positive button of the dialog that asks for the missing key.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = shadowOf(wizard).getNextStartedActivity();
        // Other activities the wizard started are skipped until the settings screen is found; none
        // found leaves next null.
        while (next != null && !next.getComponent().getClassName().equals(PublishAccountSettingActivity.class.getName())) {
            next = shadowOf(wizard).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("isNewSetting", false));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void offlineShowsTheOfflineViewUntilReloaded() throws Exception {
        // J28: offline, the list shows the offline view; the reload button loads it once online.
        ConnectivityManager connectivity = (ConnectivityManager) fixture.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the screen offline; the saved value restores the online
        // state below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ManagePublishActivity list = Robolectric.buildActivity(ManagePublishActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.offlineView.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        list.findViewById(R.id.btn_reload).performClick();
        // The reload only hides the offline view once the load has run with the network back.
        waitFor(() -> list.offlineView.getVisibility() == View.GONE);
        // With nothing published, the reloaded list falls back to the empty layout.
        assertEquals(View.VISIBLE, list.emptyLayout.getVisibility());
    }
}
