package com.lanvalio.sketch.publish;

import static com.lanvalio.sketch.shared.ServerFixture.settle;
import static com.lanvalio.sketch.shared.ServerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;
import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishSelectProject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import a.a.a.ProjectDataStore;
import app.core.common.PublishDetailsStep;
import app.core.common.PublishReleaseNotesStep;

@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
    private PublishFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PublishFixture();
    }

    @After
    public void down() {
        fixture.stop();
    }

    private static void next(PublishActivity wizard) {
        wizard.statusText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started activity of the given class, built and resumed. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ManagePublishActivity openListFromHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int index = 0; index < home.entries.getChildCount(); index++) {
            View entry = home.entries.getChildAt(index);
            if (entry instanceof Button && ((Button) entry).getText().toString().equals(home.getString(R.string.home_manage_publish))) {
                entry.performClick();
            }
        }
        ManagePublishActivity list = open(ManagePublishActivity.class, shadowOf(home).getNextStartedActivity());
        waitFor(() -> list.loadingView.getVisibility() == View.GONE);
        return list;
    }

    /** Waits for the activity to start one for the given request code (earlier starts are skipped). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            while (next != null && next.requestCode != requestCode) {
                next = shadowOf(activity).getNextStartedActivityForResult();
            }
            found[0] = next;
            return next != null;
        });
        assertEquals(requestCode, found[0].requestCode);
        return found[0];
    }

    private static void pickImage(PublishActivity wizard, int requestCode) throws Exception {
        File image = PublishFixture.png(File.createTempFile("shot", ".png"));
        wizard.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> wizard.graphicsStepView.getIconUrl() != null && requestCode == 703 || requestCode == 704 && wizard.graphicsStepView.screenshotCountText.getText().toString().startsWith("1"));
    }

    @Test
    public void publishesAReleaseThroughAllSteps() throws Exception {
        // J28, J29: from the home screen to the (empty) list, whose FAB opens the wizard.
        ManagePublishActivity list = openListFromHome();
        assertEquals(View.VISIBLE, list.emptyLayout.getVisibility());
        list.fab.performClick();
        ShadowActivity.IntentForResult request = startedForResult(list, 701);
        PublishActivity wizard = open(PublishActivity.class, request.intent);

        // J34: the project is picked; an edit opens on Play and its default language shows.
        PublishSelectProject select = wizard.selectProjectView;
        waitFor(() -> select.projectList.findViewHolderForAdapterPosition(0) != null);
        select.projectList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_project_item).performClick();
        waitFor(() -> wizard.statusText.getVisibility() == View.VISIBLE);
        assertEquals("en-US", select.languageText.getText().toString());
        assertEquals("My App", select.appTitleText.getText().toString());
        next(wizard);

        // J35: no APK this time, so no confirmation.
        ((PublishCheckUploadApk) wizard.checkApkView).noApkRadioButton.setChecked(true);
        next(wizard);

        // J36: the listing comes from the edit and goes back to it.
        PublishDetailsStep details = wizard.detailsStepView;
        waitFor(() -> details.titleEdit.getText().length() > 0);
        assertEquals("Old title", details.titleEdit.getText().toString());
        details.titleEdit.setText("My App");
        details.shortDescEdit.setText("Draws things");
        details.fullDescEdit.setText("Draws many things");
        // J45: the texts can be previewed.
        details.findViewById(R.id.btn_preview).performClick();
        assertEquals("Draws things", shadowOf(wizard).getNextStartedActivity().getStringExtra("short_desc"));
        next(wizard);
        waitFor(() -> wizard.currentStep == 3);

        // J37: a new icon and a screenshot are uploaded to the edit.
        pickImage(wizard, 703);
        pickImage(wizard, 704);
        next(wizard);

        // J38: the release on production is published again; step 5 is skipped without an APK.
        waitFor(() -> wizard.releaseStepView.currentRelease != null);
        next(wizard);
        assertEquals(6, wizard.currentStep);
        // J41, J43: back from step 6 lands on step 4 when no APK is uploaded; typed notes stay when coming forward.
        ((PublishReleaseNotesStep) wizard.releaseNotesView).notesEdit.setText("First on Play");
        wizard.onBackPressed();
        assertEquals(4, wizard.currentStep);
        waitFor(() -> wizard.releaseStepView.currentRelease != null);
        next(wizard);
        assertEquals(6, wizard.currentStep);
        assertEquals("First on Play", ((PublishReleaseNotesStep) wizard.releaseNotesView).notesEdit.getText().toString());

        // J41: the track is updated and the edit committed.
        next(wizard);
        request = startedForResult(wizard, 707);
        assertEquals("1", request.intent.getStringExtra("version_code"));

        Map<String, Object> play = fixture.playApp();
        Map<String, Object> listing = (Map<String, Object>) ((Map<String, Object>) play.get("listings")).get("en-US");
        assertEquals("Draws many things", listing.get("fullDescription"));
        Map<String, Object> images = (Map<String, Object>) play.get("images");
        assertEquals(1, ((List<?>) images.get("en-US/icon")).size());
        assertEquals(1, ((List<?>) images.get("en-US/phoneScreenshots")).size());
        Map<String, Object> production = (Map<String, Object>) ((Map<String, Object>) play.get("tracks")).get("production");
        String release = production.get("releases").toString();
        assertTrue(release, release.contains("First on Play"));
        assertTrue(fixture.tables().get("play_edits").toString().contains("committed=true"));

        // J44: the project goes to the app server and is registered; the local project is marked.
        PublishCompleteActivity complete = open(PublishCompleteActivity.class, request.intent);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(complete.getString(R.string.publish_upload_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("production", complete.trackText.getText().toString());
        assertEquals(1, ((Number) ProjectDataStore.getProject("601").get("proj_type")).intValue());
        complete.closeButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(complete).getResultCode());
        wizard.onActivityResult(707, Activity.RESULT_OK, null);
        assertTrue(wizard.isFinishing());

        // The list reloads and shows the published app.
        list.onActivityResult(701, Activity.RESULT_OK, null);
        waitFor(() -> list.publishList.size() == 1);
        HashMap<String, Object> row = (HashMap<String, Object>) list.publishList.get(0);
        assertEquals("com.my.app", row.get("package_name"));
        assertTrue(new File(fixture.serverData, "files/publish/" + ((Number) row.get("publish_id")).longValue() + "/project").isFile());
    }

    private static PublishActivity openWizard(String scId) throws Exception {
        PublishActivity wizard = open(PublishActivity.class, new Intent().putExtra("sc_id", scId));
        waitFor(() -> wizard.selectProjectView.languageText.getText().length() > 0 || wizard.isFinishing()
            || shadowOf(wizard).peekNextStartedActivityForResult() != null);
        return wizard;
    }

    @Test
    public void uploadsAnApkSignedWithTheServerKeyStore() throws Exception {
        // J34 with an sc_id, J35: uploading an APK asks for confirmation.
        PublishActivity wizard = openWizard("601");
        toReleaseStep(wizard);
        // J38, J40: the next version code is proposed; a project that does not compile stays on the step.
        assertEquals("2", wizard.releaseStepView.versionCodeEdit.getText().toString());
        new FileUtil().deletePath(AdConfig.getDataDir("601"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        next(wizard);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(wizard.getString(R.string.publish_error_upload_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(4, wizard.currentStep);
        new FileUtil().writeText(AdConfig.getDataDir("601") + "/view", "main");
        next(wizard);
        waitFor(() -> wizard.currentStep == 5);
        assertEquals("2", ProjectDataStore.getProject("601").get("sc_ver_code"));

        // J39: the server has no key store yet: one is made and kept there, the APK is signed and uploaded.
        next(wizard);
        waitFor(() -> wizard.currentStep == 6);
        assertEquals(1, fixture.tables().get("keystores").size());
        assertTrue(String.valueOf(fixture.tables().get("play_edits")).contains("versionCode=2"));
        next(wizard);
        assertEquals("2", startedForResult(wizard, 707).intent.getStringExtra("version_code"));
        assertTrue(String.valueOf(fixture.playApp().get("tracks")).contains("versionCodes=[2]"));
    }

    /** From the opened wizard, with an APK to upload (confirmed), to the release step with its release shown. */
    private static void toReleaseStep(PublishActivity wizard) {
        next(wizard);
        next(wizard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> wizard.detailsStepView != null && wizard.detailsStepView.titleEdit.getText().length() > 0);
        next(wizard);
        waitFor(() -> wizard.currentStep == 3);
        next(wizard);
        waitFor(() -> wizard.releaseStepView.releaseText.getText().length() > 0);
    }

    /** J40: the release build of a project numbered up to 600 takes that project's own data. */
    @Test
    public void releaseBuildTakesTheProjectsOwnData() throws Exception {
        HashMap<String, Object> project = ProjectDataStore.getProject("601");
        project.put("sc_id", "599");
        ProjectDataStore.saveProject("599", project);
        new FileUtil().writeText(AdConfig.getDataDir("599") + "/view", "main");
        PublishActivity wizard = openWizard("599");
        toReleaseStep(wizard);
        next(wizard);
        waitFor(() -> wizard.currentStep == 5);
        next(wizard);
        waitFor(() -> wizard.currentStep == 6);
        assertEquals("main", new FileUtil().readFile(AdConfig.getProjectBuildPath("599") + "/data/view"));
    }

    /** J44: without storage access the last step closes and sends nothing to the app server. */
    @Test
    public void completeWithoutStorageAccessSendsNothing() throws Exception {
        shadowOf(fixture.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PublishCompleteActivity complete = open(PublishCompleteActivity.class, new Intent().putExtra("sc_id", "601"));
        assertTrue(complete.isFinishing());
        settle();
        assertFalse(new File(fixture.serverData, "files/stage").exists());
        assertFalse(new File(fixture.serverData, "files/publish").exists());
    }

    @Test
    public void aPlayErrorRoutesByItsReason() throws Exception {
        // J42: Play does not know the package: the error dialog's reason leads to the final step.
        HashMap<String, Object> project = ProjectDataStore.getProject("601");
        project.put("sc_id", "602");
        project.put("my_sc_pkg_name", "com.not.on.play");
        ProjectDataStore.saveProject("602", project);
        PublishActivity wizard = openWizard("602");
        ShadowActivity.IntentForResult request = startedForResult(wizard, 706);
        assertEquals("applicationNotFound", request.intent.getStringExtra("reason"));
        GooglePublishExceptionDialogActivity dialog = open(GooglePublishExceptionDialogActivity.class, request.intent);
        dialog.positiveButton.performClick();
        wizard.onActivityResult(706, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals(OneFinalStepActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());

        // Any other reason goes one step back; back on step 0 a new edit opens (J43).
        PublishActivity again = openWizard("601");
        waitFor(() -> again.editId != null);
        String firstEdit = again.editId;
        next(again);
        again.onActivityResult(706, Activity.RESULT_OK, new Intent().putExtra("reason", "notFound"));
        assertEquals(0, again.currentStep);
        waitFor(() -> !firstEdit.equals(again.editId) && again.selectProjectView.languageText.getText().length() > 0);
        assertTrue(!firstEdit.equals(again.editId));
        assertEquals(2, fixture.tables().get("play_edits").size());
        again.onActivityResult(706, Activity.RESULT_OK, new Intent().putExtra("reason", "editAlreadyCommitted"));
        assertTrue(again.isFinishing());

        // J34: a refused credential shows the publish-error dialog.
        new FileUtil().writeText(AdConfig.getPublishDirectoryPath() + "/service_account.json",
            fixture.serviceAccount().replace("/token", "/api/refused"));
        PublishActivity refused = open(PublishActivity.class, new Intent().putExtra("sc_id", "601"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(refused.getString(R.string.publish_error_token_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
