/*
 * Drives a seven-step wizard that publishes a project's app listing through the Android Publisher
 * API. currentStep indexes the steps, showStep rebuilds the content area with a fresh step view,
 * and goNextStep and onBackPressed move the index forward or back. First loadProject reads the
 * stored project map and runs EditSetupTask, which opens an edit with a service account key and
 * stores publisherEdits, editId and defaultLanguage; every step view from step 2 on is built with
 * these. PublishBuildTask and ReleaseBuildTask compile the project through projectBuilder, and the
 * release task also fetches or creates a signing keystore on the server before signing.
 * ProductionReleaseTask then writes trackRelease to the production track and commits the edit.
 * Google API errors go to a dialog activity, and onActivityResult maps the reason it returns to
 * finishing, reopening a step or going back.
 */
package com.lanvalio.sketch.publish;

import app.core.common.ApkBuilder;
import app.core.common.BuildStepException;
import app.core.common.LowMemoryException;
import app.core.common.PasswordCipher;
import app.core.common.KeyStorePasswordGenerator;
import app.common.util.NetworkUtil;
import app.core.util.UriPathResolver;
import a.a.a.ProgressTask;
import app.core.common.PublishGraphicsStep;
import app.core.common.PublishReleaseNotesStep;
import a.a.a.AppDialog;
import app.common.util.ToastUtil;
import app.core.common.PublishReleaseStep;
import app.core.common.ErrorDialogClickListener;
import app.core.common.ProjectDataManager;
import app.core.common.PublishErrorDialogClickListener;
import app.core.common.ServiceAccountDialogClickListener;
import app.core.common.PublishDetailsStep;
import app.core.common.ProjectNotLinkedDialogClickListener;
import app.core.common.ProjectFileManager;
import app.core.common.UploadErrorDialogClickListener;
import app.core.common.ProjectLibraryManager;
import app.core.common.BuildCancelledRunnable;
import app.core.common.KeyStoreManager;
import app.core.common.ProjectResourceManager;
import a.a.a.ProjectDataStore;
import app.core.common.PublishKeyStep;
import app.common.util.DateFormatter;
import a.a.a.FileUtil;
import app.core.common.RegionConfig;
import a.a.a.ServerApi;
import a.a.a.AdConfig;
import app.common.util.StringResolver;
import app.core.common.ProjectUtil;
import app.common.util.MapValueReader;
import app.core.common.ProjectBuilder;
import app.core.common.CompileErrorException;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.publish.account.PublishAccountSettingActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;
import com.lanvalio.sketch.publish.publishsteps.PublishCompleteActivity;
import com.lanvalio.sketch.publish.publishsteps.PublishSelectProject;
import com.google.android.gms.analytics.HitBuilders;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.LocalizedText;
import com.google.api.services.androidpublisher.model.Track;
import com.google.api.services.androidpublisher.model.TrackRelease;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the wizard state in fields that outlive each step view, because showStep throws the old
 * view away; choices made on one step are copied into these fields and passed to the constructors
 * of views built later.
 */
public class PublishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Project id, read from the launching intent's "sc_id" extra in onCreate and replaced by
     * loadProject; while it is null, step 0 shows the project picker instead of loading a project.
     */
    public String scId;
    public String appName;
    public String packageName;
    /**
     * Parsed from the project's "sc_ver_code" string in loadProject, and written back in that same
     * string form by setVersionCode.
     */
    public int versionCode;
    /**
     * Stays -1 until loadProject reads "sketchware_ver" from the project map.
     */
    public int sketchwareVersion = -1;

    /**
     * <p>
     *     CURRENT_STEP:
     *     <ol start="0">
     *         <li>project select</li>
     *         <li>check upload apk</li>
     *         <li>details</li>
     *         <li>graphics</li>
     *         <li>release</li>
     *         <li>keystore</li>
     *         <li>release notes</li>
     *     </ol>
     * </p>
     */
    public int currentStep = 0;
    /**
     * Null until loadProject or setVersionCode creates it from the project map; both build tasks
     * and the keystore helpers dereference it, so a build can only start once a project has been
     * loaded.
     */
    public ProjectBuilder projectBuilder = null;

    /**
     * Request codes matched by the cases of onActivityResult; this class itself launches only
     * FINAL_STEP_REQ_CODE and PUBLISH_COMPLETE_REQ_CODE.
     */
    private final int PROJECT_REQ_CODE = 701;
    private final int NEW_ICON_REQ_CODE = 703;
    private final int NEW_SCREENSHOT_REQ_CODE = 704;
    private final int NEW_KEYSTORE_REQ_CODE = 705;
    private final int FINAL_STEP_REQ_CODE = 706;
    private final int PUBLISH_COMPLETE_REQ_CODE = 707;

    /**
     * Indexed directly by the step number in showStep and EditSetupTask, so this array and
     * stepDescIds must keep one entry per step, seven in all, in step order.
     */
    public int[] stepTitleIds = new int[]{
            R.string.publish_step0_title,
            R.string.publish_step1_title,
            R.string.publish_step2_title,
            R.string.publish_step3_title,
            R.string.publish_step4_title,
            R.string.publish_step5_title,
            R.string.publish_step6_title,
    };

    /**
     * showStep reads entries 0 to 5 only; the step 6 title and description are shown through
     * uploadLabel and bottomLabel, which onCreate sets once.
     */
    public int[] stepDescIds = new int[]{
            R.string.publish_step0_desc,
            R.string.publish_step1_desc,
            R.string.publish_step2_desc,
            R.string.publish_step3_desc,
            R.string.publish_step4_desc,
            R.string.publish_step5_desc,
            R.string.publish_step6_desc,
    };

    /**
     * Set together by EditSetupTask when it succeeds and passed to the step views from step 2 on;
     * every API call uses the same editId, and ProductionReleaseTask commits that edit, so all
     * changes made in the steps land in one commit.
     */
    public AndroidPublisher.Edits publisherEdits;
    public String defaultLanguage;
    public String editId;

    /**
     * Step 0 shows backIcon and hides headerButton, and steps 1 and 2 swap them; later steps leave
     * the visibility as the last of those set it. Both views route to onBackPressed.
     */
    public TextView headerButton;
    public ImageView backIcon;

    public TextView stepTitleLabel;

    /**
     * Project picker area: showStep(0) makes it visible only when no scId is known, and
     * EditSetupTask hides it once the edit is open.
     */
    public LinearLayout projectLayout;
    public TextView nameLabel, packageLabel;

    /**
     * Bound to the btn_status view, which acts as the main action button: clicks go to
     * performStepAction, and its text switches between the next label and, on step 6, the publish
     * label.
     */
    public TextView statusText;
    /**
     * Step 4 shows statusLayout and hides releaseNotesLayout; step 6 does the reverse.
     */
    public LinearLayout statusLayout;
    public ImageView stepIcon;
    public TextView stepTitleText, stepDescText;

    public LinearLayout releaseNotesLayout;
    public TextView uploadLabel, bottomLabel;

    public Button tryAgainButton;
    public PublishSelectProject selectProjectView;
    public PublishCheckUploadApk checkApkView;
    public PublishDetailsStep detailsStepView;
    public PublishGraphicsStep graphicsStepView;
    public PublishReleaseStep releaseStepView;
    public PublishKeyStep keyStepView;
    public PublishReleaseNotesStep releaseNotesView;

    /**
     * Shown one at a time: showErrorLayout hides the content and shows the no-network panel, and
     * every showStep call reverses that.
     */
    public LinearLayout contentLayout;
    public LinearLayout errorLayout;

    /**
     * Set only through setTrackRelease. showStep(6) reads its release notes and
     * ProductionReleaseTask sends it and reads its first version code, so it must be non-null
     * before step 6 is shown.
     */
    public TrackRelease trackRelease;

    /**
     * checkedUploadApkId keeps the step 1 radio choice so a rebuilt step 1 view can restore it,
     * and stays -1 until step 1 is left once. uploadApkChecked, copied from the step 1 view in
     * goNextStep, decides whether step 5 is visited or skipped in both directions.
     */
    public int checkedUploadApkId = -1;
    public boolean uploadApkChecked = false;
    /**
     * Set by ReleaseBuildTask.onSuccess and passed into the step 5 view whenever that step is
     * rebuilt.
     */
    public String releaseApkPath;

    /**
     * checkedKeyBtnId restores the step 5 choice like checkedUploadApkId does for step 1.
     * isApkUploaded is copied from the step 5 view when moving forward, and then passed to the
     * step 4 and 5 views and to the complete screen.
     */
    public int checkedKeyBtnId = -1;
    public boolean isApkUploaded = false;
    public String iconUrl;

    public void setTrackRelease(TrackRelease release) {
        trackRelease = release;
    }

    public boolean isApkUploaded() {
        return isApkUploaded;
    }
    
    /**
     * Replaces the text of the action button, the same view that showStep sets to next or publish.
     */
    public void setStatusMessage(String message) {
        statusText.setText(message);
    }
    
    /**
     * Saves the new code into the stored project map as a string under "sc_ver_code", the form
     * loadProject parses, then rebuilds projectBuilder from the stored project so later builds use
     * the new code.
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        HashMap<String, Object> map = ProjectDataStore.getProject(scId);
        map.put("sc_ver_code", String.valueOf(versionCode));
        ProjectDataStore.saveProject(scId, map);
        projectBuilder = new ProjectBuilder(getApplicationContext(), AdConfig.getProjectBuildPath(scId), ProjectDataStore.getProject(scId));
    }

    /**
     * Each case returns at once; a result other than RESULT_OK, or one with no data where data is
     * read, is ignored and the wizard stays where it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filePath;
        switch (requestCode) {
            case NEW_KEYSTORE_REQ_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // The returned content Uri is resolved to a file path and handed to the
                    // current step 5 view.
                    filePath = UriPathResolver.getPath(getApplicationContext(), data.getData());
                    keyStepView.setKeyFilePath(filePath);
                    return;
                }
                return;
            case PROJECT_REQ_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // A project chosen on the selection screen replaces the current one;
                    // loadProject then opens a new edit for it.
                    loadProject(data.getStringExtra("sc_id"));
                    return;
                }
                return;
            case FINAL_STEP_REQ_CODE:
                // These results come from GooglePublishExceptionDialogActivity, launched by
                // showGoogleErrorDialog with the API error's reason, and the returned "reason"
                // picks the recovery. For example, "apkSignedWithDifferentCertificate" reopens the
                // certificate mismatch state of the key step view, and an unlisted reason steps
                // back once.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("reason")) {
                    // A version code conflict, a missing version code, or an edit that was deleted
                    // or already committed ends the wizard without a result.
                    if (data.getStringExtra("reason").equals("apkUpgradeVersionConflict") || data.getStringExtra("reason").equals("apkVersionCodeNotFound")) {
                        finish();
                        return;
                    } else if (data.getStringExtra("reason").equals("apkSignedWithDifferentCertificate")) {
                        keyStepView.showCertificateMismatch();
                        return;
                    } else if (data.getStringExtra("reason").equals("projectNotLinked")) {
                        showProjectNotLinkedDialog();
                        return;
                    } else if (data.getStringExtra("reason").equals("editDeleted") || data.getStringExtra("reason").equals("editAlreadyCommitted")) {
                        finish();
                        return;
                    } else if (data.getStringExtra("reason").equals("applicationNotFound")) {
                        // openFinalStep also finishes this activity, so the wizard is replaced
                        // rather than stacked.
                        openFinalStep();
                        return;
                    } else {
                        // Goes through the normal back logic, which needs a network and otherwise
                        // shows the error panel.
                        onBackPressed();
                        return;
                    }
                }
                return;
            case NEW_SCREENSHOT_REQ_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    graphicsStepView.setNewScreenShot(data);
                    return;
                }
                return;
            case PUBLISH_COMPLETE_REQ_CODE:
                // Passes RESULT_OK on to this activity's own caller before closing, so a finished
                // publish is reported one level up.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                return;
            case NEW_ICON_REQ_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    graphicsStepView.setNewIcon(data);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves back one step only while a network is available; offline it shows the error panel and
     * keeps currentStep unchanged. At step 0 it closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentStep == 0) {
            finish();
            return;
        } else if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            switch (currentStep) {
                case 1:
                    // The step 1 radio choice is saved before its view is discarded, so showing
                    // step 1 again restores it.
                    checkedUploadApkId = checkApkView.getCheckedUploadApkRadioBtnId();
                    currentStep = currentStep - 1;
                    showStep(currentStep);
                    break;
                case 2:
                case 3:
                case 4:
                    currentStep = currentStep - 1;
                    showStep(currentStep);
                    break;
                case 5:
                    // The same save for the step 5 choice before leaving it backwards.
                    checkedKeyBtnId = keyStepView.getCheckedBtnId();
                    currentStep = currentStep - 1;
                    showStep(currentStep);
                    break;
                case 6:
                    currentStep = currentStep - 1;
                    // Mirrors the skip in goNextStep: when uploadApkChecked is false, step 5 was
                    // never shown, so back from 6 lands on 4 (6 to 5 to 4); otherwise it lands on
                    // 5.
                    if (!uploadApkChecked) {
                        currentStep = currentStep - 1;
                    }
                    showStep(currentStep);
                    break;
                default:
                    break;
            }
            return;
        } else {
            showErrorLayout();
            return;
        }
    }

    /**
     * Back and header clicks go back a step, the action button goes through performStepAction, and
     * try again rebuilds the current step when online or shows a no-network toast.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.header_button:
                onBackPressed();
                return;
            case R.id.btn_status:
                performStepAction();
                return;
            case R.id.btn_try_again:
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    // Rebuilding the current step also shows contentLayout again and hides the
                    // error panel, since showStep resets both.
                    showStep(currentStep);
                    return;
                } else {
                    Context applicationContext = getApplicationContext();
                    ToastUtil.makeText(applicationContext, StringResolver.getInstance().getString(applicationContext, R.string.common_message_no_network), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!isAccessAllowed()) {
            finish();
        }
        setContentView(R.layout.activity_publish);

        headerButton = (TextView) findViewById(R.id.header_button);
        headerButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_previous));
        headerButton.setOnClickListener(this);

        stepTitleLabel = (TextView) findViewById(R.id.tv_app_name);

        statusText = (TextView) findViewById(R.id.btn_status);
        statusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));
        statusText.setOnClickListener(this);

        backIcon = (ImageView) findViewById(R.id.btn_back);
        backIcon.setOnClickListener(this);
        
        // Must be read before showStep below, because step 0 decides between loading the project
        // and showing the picker from scId.
        scId = getIntent().getStringExtra("sc_id");
        projectLayout = (LinearLayout) findViewById(R.id.layout_project);
        nameLabel = (TextView) findViewById(R.id.tv_applicationName);
        packageLabel = (TextView) findViewById(R.id.tv_packageName);
        nameLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_label_app_name));
        packageLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_label_package));

        stepTitleText = (TextView) findViewById(R.id.tv_step_title);
        stepDescText = (TextView) findViewById(R.id.tv_step_desc);
        uploadLabel = (TextView) findViewById(R.id.tv_loading_title);
        // The loading title and log texts are fixed to the step 6 strings here and never changed
        // by showStep.
        uploadLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_step6_title));
        bottomLabel = (TextView) findViewById(R.id.tv_log);
        bottomLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_step6_desc));

        stepIcon = (ImageView) findViewById(R.id.icon_step);
        contentLayout = (LinearLayout) findViewById(R.id.layout_step);
        statusLayout = (LinearLayout) findViewById(R.id.layout_loading);
        releaseNotesLayout = (LinearLayout) findViewById(R.id.layout_release_notes);
        
        errorLayout = (LinearLayout) findViewById(R.id.layout_error);
        TextView errorTitleText = (TextView) findViewById(R.id.tv_error_title);
        errorTitleText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_no_network));
        tryAgainButton = (Button) findViewById(R.id.btn_try_again);
        tryAgainButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_no_network_retry));
        tryAgainButton.setOnClickListener(this);

        // Runs last because showStep touches the labels and layouts bound above, and for a known
        // project it calls loadProject at once.
        showStep(currentStep);
    }

    @Override
    public void onPostCreate(Bundle bundle, PersistableBundle persistableBundle) {
        super.onPostCreate(bundle, persistableBundle);
    }

    /**
     * Repeats the access check on every resume and asks for a service account key when the JSON
     * file is missing from the publish directory; EditSetupTask later reads the same file.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isAccessAllowed()) {
            finish();
        }
        String serviceAccountKeyFilePath = new StringBuilder().append(AdConfig.getPublishDirectoryPath()).append(File.separator).append("service_account.json").toString();
        if (!new FileUtil().exists(serviceAccountKeyFilePath)) {
            showServiceAccountDialog();
        }
        // Reports this screen to the analytics tracker each time the activity resumes.
        tracker.setScreenName(PublishActivity.class.getSimpleName().toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Needs a network; reads the app name, package, version code and tool version from the stored
     * project map, makes a new projectBuilder, then opens an edit in the background. "sc_ver_code"
     * is stored as a string, so "3" parses to 3, while a non-numeric value throws
     * NumberFormatException here on the UI thread.
     */
    public void loadProject(String newScId) {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            HashMap<String, Object> project = ProjectDataStore.getProject(newScId);
            scId = newScId;
            appName = MapValueReader.getString(project, "my_app_name");
            packageName = MapValueReader.getString(project, "my_sc_pkg_name");
            versionCode = Integer.parseInt(MapValueReader.getString(project, "sc_ver_code"));
            sketchwareVersion = MapValueReader.getInt(project, "sketchware_ver");
            projectBuilder = new ProjectBuilder(getApplicationContext(), AdConfig.getProjectBuildPath(newScId), project);
            new EditSetupTask().execute(new Void[0]);
            return;
        }
        showErrorLayout();
    }

    /**
     * Loads a service account credential from the JSON key file and scopes it to the Android
     * Publisher API. The stream is closed in finally whether parsing succeeds or throws, and an
     * IOException for a missing file reaches EditSetupTask, which sorts it into the service
     * account dialog.
     */
    public final Credential createCredentialFromPath(String keyPath) throws IOException {
        FileInputStream keyStream = new FileInputStream(new File(keyPath));
        try {
            return GoogleCredential.fromStream(keyStream).createScoped(Collections.singleton("https://www.googleapis.com/auth/androidpublisher"));
        } finally {
            keyStream.close();
        }
    }

    
    /**
     * Opens a new edit for packageName and reads the listing's default language, storing
     * publisherEdits, editId and defaultLanguage for the later steps. Exceptions are caught on the
     * background thread and handled on the UI thread in onPostExecute.
     */
    public class EditSetupTask extends AsyncTask<Void, Void, Void> {
        public Exception exception;

        /**
         * The progress indicator appears when the task is created, before execute, and each branch
         * of onPostExecute hides it.
         */
        public EditSetupTask() {
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                String keyFilePath = new StringBuilder().append(AdConfig.getPublishDirectoryPath()).append(File.separator).append("service_account.json").toString();
                Credential credential = createCredentialFromPath(keyFilePath);
                // The client's root URL comes from ServerApi.playRootUrl instead of the library
                // default; appName is only the client's application name.
                publisherEdits = new AndroidPublisher.Builder(new NetHttpTransport(), new JacksonFactory(), credential).setApplicationName(appName).setRootUrl(ServerApi.playRootUrl()).build().edits();
                // insert opens a fresh edit whose id ties together all later reads, writes and the
                // final commit.
                editId = publisherEdits.insert(packageName, null).execute().getId();
                // The edit's details give the listing's default language, which later steps use to
                // pick localized texts such as the release note shown on step 6.
                defaultLanguage = publisherEdits.details().get(packageName, editId).execute().getDefaultLanguage();
                return null;
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(Void result) {
            if (this.exception != null) {
                this.exception.printStackTrace();
                hideProgress();
                // An API error response goes to the error activity, whose result returns under
                // FINAL_STEP_REQ_CODE. A failed token request shows the token error dialog.
                // Anything else, such as a missing or unreadable key file, shows the service
                // account dialog.
                if (exception instanceof GoogleJsonResponseException) {
                    showGoogleErrorDialog((GoogleJsonResponseException) exception, StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_error_google_edit_title));
                } else if (exception instanceof TokenResponseException) {
                    showPublishErrorDialog();
                } else {
                    showServiceAccountDialog();
                }
            } else {
                // On success currentStep stays at 0: the picker is hidden, the summary and step 0
                // texts are shown, and the user advances with the action button.
                selectProjectView.showSummary(defaultLanguage, appName);
                statusText.setVisibility(View.VISIBLE);
                projectLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                stepIcon.setImageResource(R.drawable.ic_publish_step_0);
                stepTitleText.setText(StringResolver.getInstance().getString(getApplicationContext(), stepTitleIds[currentStep]));
                stepDescText.setText(StringResolver.getInstance().getString(getApplicationContext(), stepDescIds[currentStep]));
                hideProgress();
            }
        }
    }

    /**
     * Rebuilds the UI for one step. A new step view is created on every call and replaces whatever
     * contentLayout held, so per-step state survives only through the activity fields passed into
     * the constructors. step must be 0 to 6, the index range of the string arrays.
     */
    public final void showStep(int step) {
        if (step != 6) {
            // The header shows a 1-based number through common_step_format, so step 2 is displayed
            // as 3; step 6 shows the fixed last-step label instead.
            stepTitleLabel.setText(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.common_step_format, step + 1));
            stepTitleText.setText(StringResolver.getInstance().getString(getApplicationContext(), stepTitleIds[step]));
            stepDescText.setText(StringResolver.getInstance().getString(getApplicationContext(), stepDescIds[step]));
        } else {
            stepTitleLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_step_last_label));
        }
        contentLayout.removeAllViews();
        contentLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        switch (step) {
            case 0:
                selectProjectView = new PublishSelectProject(this);
                backIcon.setVisibility(View.VISIBLE);
                headerButton.setVisibility(View.GONE);

                // With a known project the picker is skipped and the edit is opened at once;
                // selectProjectView is created first because EditSetupTask fills its summary when
                // it finishes.
                if (scId != null) {
                    loadProject(scId);
                } else {
                    projectLayout.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    selectProjectView.setVisibilityLayoutSelectProject(View.VISIBLE);
                }
                contentLayout.addView(selectProjectView);
                return;
            case 1:
                stepIcon.setImageResource(R.drawable.ic_publish_step_1);
                backIcon.setVisibility(View.GONE);
                headerButton.setVisibility(View.VISIBLE);
                
                // The saved radio id is passed in so the rebuilt view can restore the earlier
                // choice.
                checkApkView = new PublishCheckUploadApk(this, checkedUploadApkId);
                contentLayout.addView(checkApkView);
                return;
            case 2:
                stepIcon.setImageResource(R.drawable.ic_publish_step_2);
                backIcon.setVisibility(View.GONE);
                headerButton.setVisibility(View.VISIBLE);

                // Steps 2 to 6 all receive the edit handle, so they depend on EditSetupTask having
                // succeeded for the current project.
                detailsStepView = new PublishDetailsStep(this, defaultLanguage, packageName, editId, publisherEdits);
                contentLayout.addView(detailsStepView);
                return;
            case 3:
                stepIcon.setImageResource(R.drawable.ic_publish_step_3);
                // Resets the action button text, which step 6 replaces with the publish label.
                statusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));

                graphicsStepView = new PublishGraphicsStep(this, scId, defaultLanguage, packageName, editId, publisherEdits);
                contentLayout.addView(graphicsStepView);
                return;
            case 4:
                stepIcon.setImageResource(R.drawable.ic_publish_step_4);
                statusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_next));
                statusLayout.setVisibility(View.VISIBLE);
                releaseNotesLayout.setVisibility(View.GONE);
                
                // Built from the choices of earlier steps: whether an upload was checked on step
                // 1, and whether step 5 reported an uploaded APK.
                releaseStepView = new PublishReleaseStep(this, trackRelease, uploadApkChecked, isApkUploaded, defaultLanguage, packageName, versionCode, editId, publisherEdits);
                contentLayout.addView(releaseStepView);
                return;
            case 5:
                stepIcon.setImageResource(R.drawable.ic_publish_step_5);
                
                // Gets the login session from the base class, the path of the last release build,
                // and the saved key choice, so revisiting step 5 keeps what was built and chosen.
                keyStepView = new PublishKeyStep(this, super.loginSession, releaseApkPath, checkedKeyBtnId, isApkUploaded, packageName, iconUrl, editId, publisherEdits);
                contentLayout.addView(keyStepView);
                return;
            case 6:
                statusText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_button_publish));
                statusLayout.setVisibility(View.GONE);
                releaseNotesLayout.setVisibility(View.VISIBLE);
                
                // Takes the text of the first release note whose language equals defaultLanguage;
                // with no notes or no match the view gets null. Example: notes in "en-US" and
                // "ko-KR" with default "ko-KR" pass the second note's text.
                String releaseNote = null;
                List<LocalizedText> releaseNotes = this.trackRelease.getReleaseNotes();
                if (releaseNotes != null) {
                    Iterator<LocalizedText> it = releaseNotes.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        LocalizedText note = it.next();
                        if (note.getLanguage().equals(defaultLanguage)) {
                            releaseNote = note.getText();
                            break;
                        }
                    }
                }
                
                releaseNotesView = new PublishReleaseNotesStep(this, defaultLanguage, packageName, releaseNote, editId, publisherEdits);
                contentLayout.addView(releaseNotesView);
                return;
            default:
                return;
        }
    }

    /**
     * Copies out the state held by the view being left, advances currentStep and rebuilds the
     * view; at step 6 it starts the production release instead. Offline it only shows the error
     * panel, and the step stays the same.
     */
    public void goNextStep() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            switch (currentStep) {
                case 0:
                case 2:
                    currentStep = currentStep + 1;
                    showStep(currentStep);
                    return;
                case 1:
                    // Recorded here because step 4's view and the step 5 skip in both directions
                    // depend on it.
                    uploadApkChecked = checkApkView.showDialogOnUpload;
                    checkedUploadApkId = checkApkView.getCheckedUploadApkRadioBtnId();
                    currentStep = currentStep + 1;
                    showStep(currentStep);
                    return;
                case 3:
                    // The icon URL chosen on the graphics step is kept for the step 5 view.
                    iconUrl = graphicsStepView.getIconUrl();
                    currentStep = currentStep + 1;
                    showStep(currentStep);
                    return;
                // Step 5 is visited only when uploadApkChecked is true: 4 goes to 5, otherwise 4
                // goes straight to 6.
                case 4:
                    currentStep = currentStep + 1;
                    if (!uploadApkChecked) {
                        currentStep = currentStep + 1;
                    }
                    showStep(currentStep);
                    return;
                case 5:
                    checkedKeyBtnId = keyStepView.getCheckedBtnId();
                    // Kept for the step 4 view if the user goes back, and for the complete screen
                    // after publishing.
                    isApkUploaded = keyStepView.isApkUploaded;
                    currentStep = currentStep + 1;
                    showStep(currentStep);
                    return;
                case 6:
                    new ProductionReleaseTask().execute(new Void[0]);
                    return;
                default:
                    return;
            }
        } else {
            showErrorLayout();
        }
    }

    /**
     * Action button handler: steps 0, 3 and 6 advance directly through goNextStep, while steps 1,
     * 2, 4 and 5 hand the click to a method of their step view instead of advancing here. Offline
     * it shows the error panel.
     */
    public final void performStepAction() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            switch (currentStep) {
                case 0:
                case 3:
                case 6:
                    goNextStep();
                    return;
                case 1:
                    checkApkView.confirmUpload();
                    return;
                case 2:
                    detailsStepView.onNextClicked();
                    return;
                case 4:
                    releaseStepView.onNextClicked();
                    return;
                case 5:
                    keyStepView.onNextClicked();
                    return;
                default:
                    return;
            }
        } else {
            showErrorLayout();
        }
    }

    /**
     * Replaces this activity with OneFinalStepActivity for the same project;
     * FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top of the task.
     */
    public final void openFinalStep() {
        Intent intent = new Intent(getApplicationContext(), OneFinalStepActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sc_id", scId);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the account settings screen with "isNewSetting" set to true and closes this wizard.
     */
    public final void openAccountSettings() {
        Intent intent = new Intent(getApplicationContext(), PublishAccountSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isNewSetting", true);
        startActivity(intent);
        finish();
    }

    public void startBuild() {
        new PublishBuildTask(getApplicationContext()).execute(new Void[0]);
    }

    
    /**
     * Compiles the current project through the Java compile stage only, with no dex, packaging or
     * signing, and on success advances the wizard with goNextStep. Cancelling the dialog only sets
     * a flag that doWork checks between stages.
     */
    public class PublishBuildTask extends ProgressTask implements DialogInterface.OnCancelListener {
        public boolean cancelled = false;
        public ProjectDataManager dataManager;
        public ProjectFileManager fileManager;
        public ProjectLibraryManager libraryManager;
        public ProjectResourceManager resourceManager;

        /**
         * Creates the managers for scId. Resource folders are per project, such as the images
         * directory followed by the separator and scId. The dialog is shown with this task as its
         * cancel listener, and the cancel request state is cleared for the new run.
         */
        public PublishBuildTask(Context context) {
            super(context);
            dataManager = new ProjectDataManager(scId);
            fileManager = new ProjectFileManager(scId);
            libraryManager = new ProjectLibraryManager(scId);
            StringBuilder imagesDirBuilder = new StringBuilder();
            imagesDirBuilder.append(AdConfig.getImagesDirectoryPath());
            imagesDirBuilder.append(File.separator);
            imagesDirBuilder.append(scId);
            String imagesDir = imagesDirBuilder.toString();
            StringBuilder soundsDir = new StringBuilder();
            soundsDir.append(AdConfig.getSoundsDirectoryPath());
            soundsDir.append(File.separator);
            soundsDir.append(scId);
            StringBuilder fontsDir = new StringBuilder();
            fontsDir.append(AdConfig.getFontsDirectoryPath());
            fontsDir.append(File.separator);
            fontsDir.append(scId);
            resourceManager = new ProjectResourceManager(scId, imagesDir, soundsDir.toString(), fontsDir.toString());

            addTask(this);
            showProgressDialog(this);
            progressState.setCancelRequested(false);
        }

        /**
         * The build output is cleaned up and the keep-screen-on window flag cleared before the
         * wizard moves to the next step.
         */
        public void onSuccess() {
            projectBuilder.cleanUp();
            dismissProgressDialog();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            goNextStep();
        }

        /**
         * Shows the generic upload error dialog; the failure message itself is not displayed.
         */
        public void onFailure(String message) {
            projectBuilder.cleanUp();
            dismissProgressDialog();
            showUploadErrorDialog();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * Shows only the first message, so every publishProgress call passes a one-element array.
         */
        public void showProgress(String... messages) {
            super.onProgressUpdate(messages);
            updateProgressMessage(messages[0]);
        }

        /**
         * Runs the stages in a fixed order, each using files the previous one wrote: directories,
         * extracted assets, resource directories, copied resources, generated files, manifest,
         * sources, then aapt and javac. The cancel flag is checked only between the long stages,
         * so a cancel takes effect after the running stage ends.
         */
        public void doWork() throws Exception {
            if (cancelled) {
                cancel(true);
                return;
            }
            try {
                publishProgress(new String[]{StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_progress_building)});
                projectBuilder.prepareBuildDirectories();
                projectBuilder.extractAssets(super.context);
                projectBuilder.prepareResourceDirectories();
                String dataScId = ProjectUtil.isCustomProject(scId) ? "600" : scId;
                projectBuilder.copyResources(super.context, AdConfig.getDataDir(dataScId));
                // A custom icon path is set only for custom projects whose stored map has
                // "custom_icon" true; otherwise setIconPath is never called.
                if (ProjectUtil.isCustomProject(scId) && MapValueReader.getBoolean(ProjectDataStore.getProject(scId), "custom_icon")) {
                    projectBuilder.setIconPath(new StringBuilder()
                        .append(AdConfig.getIconsDir())
                        .append(File.separator)
                        .append(scId)
                        .append(File.separator)
                        .append("icon.png")
                        .toString());
                }
                // Only for custom projects: the images go to drawable-xhdpi and the sounds to raw
                // under the resource directory, and the fonts to fonts under the assets directory.
                if (ProjectUtil.isCustomProject(scId)) {
                    resourceManager.copyImagesTo(new StringBuilder().append(projectBuilder.resDirectoryPath).append(File.separator).append("drawable-xhdpi").toString());
                    resourceManager.copySoundsTo(new StringBuilder().append(projectBuilder.resDirectoryPath).append(File.separator).append("raw").toString());
                    resourceManager.copyFontsTo(new StringBuilder().append(projectBuilder.assetsDirectoryPath).append(File.separator).append("fonts").toString());
                }
                // Project files are generated before the manifest and sources are prepared, and
                // aapt and javac run only after all three.
                prepareResources();
                projectBuilder.prepareManifest();
                projectBuilder.prepareSources();
                
                ApkBuilder apkBuilder = new ApkBuilder(super.context, projectBuilder);
                publishProgress(new String[]{StringResolver.getInstance().getString(super.context, R.string.publish_progress_building)});
                apkBuilder.prepareLibraries();
                apkBuilder.prepareBuildTools();
                if (cancelled) {
                    cancel(true);
                    return;
                }
                publishProgress(new String[]{"Aapt is running..."});
                apkBuilder.runAapt();
                if (cancelled) {
                    cancel(true);
                    return;
                }
                publishProgress(new String[]{"Java is compiling..."});
                apkBuilder.compileJava();
                if (cancelled) {
                    cancel(true);
                }
            } catch (BuildStepException e) {
                e.printStackTrace();
                throw e;
            } catch (CompileErrorException e) {
                e.printStackTrace();
                Log.e(PublishBuildTask.class.getSimpleName(), "", e);
                Log.d(PublishBuildTask.class.getSimpleName(), " error=" + e.getMessage());
                throw e;
            } catch (OutOfMemoryError e) {
                throw new LowMemoryException(StringResolver.getInstance().getString(super.context, R.string.publish_error_out_of_memory));
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        /**
         * Generates the project files from the file, data and library managers created in the
         * constructor.
         */
        public void prepareResources() {
            projectBuilder.generateFiles(fileManager, dataManager, libraryManager, true);
        }

        /**
         * Acts on the first cancel only: it marks the request in progressState, shows the dialog
         * again with a cancelling message and sets the flag that doWork checks. Later cancels are
         * ignored while that flag is set.
         */
        public void onCancel(DialogInterface dialogInterface) {
            if (!progressState.isCancelRequested()) {
                progressState.setCancelRequested(true);
                showProgressDialog(this);
                publishProgress(new String[]{"Canceling Build..."});
                cancelled = true;
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            runOnUiThread(new BuildCancelledRunnable(this));
            projectBuilder.cleanUp();
            dismissProgressDialog();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(String[] messages) {
            showProgress(messages);
        }
    }

    public void startReleaseBuild() {
        new ReleaseBuildTask(getApplicationContext()).execute(new Void[0]);
    }

    
    /**
     * Full release build: loads the project data, runs every stage through dex merging and APK
     * packaging, then gets the keystore for this package from the server, creating and uploading
     * one first if none exists, and signs the APK. On success the APK path goes to the key step
     * view.
     */
    public class ReleaseBuildTask extends ProgressTask implements DialogInterface.OnCancelListener {
        public ApkBuilder apkBuilder;
        public boolean cancelled = false;
        /**
         * One ServerApi instance downloads the keystore stream; the other fetches key info and
         * uploads newly created keystores.
         */
        public ServerApi keyStoreDownloader = new ServerApi();
        public ServerApi httpHelper = new ServerApi();
        /**
         * The same manager loads the downloaded keystore for signApk and creates a new keystore in
         * tryCreateKeystore.
         */
        public KeyStoreManager keyStoreManager = new KeyStoreManager();
        public String pendingPassword = null;

        public ReleaseBuildTask(Context context) {
            super(context);

            addTask(this);
            showProgressDialog(this);
            progressState.setCancelRequested(false);
        }

        /**
         * Copies the builder's release APK path into the activity, so step 5 can be rebuilt with
         * it, and hands it to the current key step view, which must exist at this point.
         */
        public void onSuccess() {
            projectBuilder.cleanUp();
            releaseApkPath = projectBuilder.releaseApkPath;
            keyStepView.onReleaseBuildReady(releaseApkPath);
            dismissProgressDialog();
        }

        /**
         * The failure message is shown twice, in an error dialog and as a toast.
         */
        public void onFailure(String message) {
            projectBuilder.cleanUp();
            showErrorDialog(message);
            ToastUtil.makeText(super.context, message, Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }

        public void updateProgress(String... messages) {
            super.onProgressUpdate(messages);
            updateProgressMessage(messages[0]);
        }

        /**
         * Compared with PublishBuildTask, it loads every manager before generating files, calls
         * clearBuildDirectories right after preparing the directories, sets the icon path before
         * the resource directories are prepared, and continues past javac to dex, merge, packaging
         * and signing. The cancel flag is checked after each stage.
         */
        public void doWork() throws Exception {
            if (cancelled) {
                cancel(true);
                return;
            }
            try {
                publishProgress(new String[]{StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_progress_building)});
                FileUtil fileHelper = new FileUtil();
                // The output directory is created when missing, before any stage runs.
                if (!fileHelper.exists(AdConfig.getOutputDirectoryPath())) {
                    fileHelper.makeDirectories(AdConfig.getOutputDirectoryPath());
                }
                ProjectFileManager fileManager = new ProjectFileManager(scId);
                ProjectResourceManager resourceManager = new ProjectResourceManager(scId,
                    new StringBuilder().append(AdConfig.getImagesDirectoryPath()).append(File.separator).append(scId).toString(),
                    new StringBuilder().append(AdConfig.getSoundsDirectoryPath()).append(File.separator).append(scId).toString(),
                    new StringBuilder().append(AdConfig.getFontsDirectoryPath()).append(File.separator).append(scId).toString());
                ProjectDataManager dataManager = new ProjectDataManager(scId);
                ProjectLibraryManager libraryManager = new ProjectLibraryManager(scId);

                // All managers are loaded here because generateFiles reads their data further
                // down.
                fileManager.load();
                resourceManager.load();
                dataManager.load();
                dataManager.loadComponents();
                libraryManager.load();

                if (cancelled) {
                    cancel(true);
                    return;
                }

                projectBuilder.prepareBuildDirectories();
                projectBuilder.clearBuildDirectories();
                projectBuilder.extractAssets(super.context);

                if (cancelled) {
                    cancel(true);
                    return;
                }

                // As in the debug build, custom projects read their data from the path keyed
                // "600", and other projects from their own scId.
                projectBuilder.copyResources(super.context, AdConfig.getDataDir(ProjectUtil.isCustomProject(scId) ? "600" : scId));

                if (cancelled) {
                    cancel(true);
                    return;
                }

                // Custom projects with "custom_icon" true in their stored map get the icon.png in
                // their own folder under the icons directory.
                if (ProjectUtil.isCustomProject(scId) && MapValueReader.getBoolean(ProjectDataStore.getProject(scId), "custom_icon")) {
                    projectBuilder.setIconPath(new StringBuilder()
                        .append(AdConfig.getIconsDir())
                        .append(File.separator)
                        .append(scId)
                        .append(File.separator)
                        .append("icon.png")
                        .toString());
                }

                projectBuilder.prepareResourceDirectories();

                if (ProjectUtil.isCustomProject(scId)) {
                    resourceManager.copyImagesTo(new StringBuilder().append(projectBuilder.resDirectoryPath).append(File.separator).append("drawable-xhdpi").toString());
                    resourceManager.copySoundsTo(new StringBuilder().append(projectBuilder.resDirectoryPath).append(File.separator).append("raw").toString());
                    resourceManager.copyFontsTo(new StringBuilder().append(projectBuilder.assetsDirectoryPath).append(File.separator).append("fonts").toString());
                }

                projectBuilder.generateFiles(fileManager, dataManager, libraryManager, true);

                if (cancelled) {
                    cancel(true);
                    return;
                }

                apkBuilder = new ApkBuilder(super.context, projectBuilder);
                apkBuilder.prepareLibraries();
                apkBuilder.prepareBuildTools();
                if (cancelled) {
                    cancel(true);
                    return;
                }

                publishProgress(new String[]{"Aapt is running..."});
                apkBuilder.runAapt();
                if (cancelled) {
                    cancel(true);
                    return;
                }

                publishProgress(new String[]{"Java is compiling..."});
                apkBuilder.compileJava();
                if (cancelled) {
                    cancel(true);
                    return;
                }

                publishProgress(new String[]{"Dx is running..."});
                apkBuilder.runDx();
                if (cancelled) {
                    cancel(true);
                    return;
                }

                apkBuilder.mergeDexFiles();
                if (cancelled) {
                    cancel(true);
                    return;
                }

                publishProgress(new String[]{"Apk building..."});
                apkBuilder.buildApk();
                if (cancelled) {
                    cancel(true);
                    return;
                }

                // Key info is fetched from the server; when it is null or empty, a keystore is
                // created and uploaded once, and the info is fetched again only if that upload
                // reported success. If there is still no info, the build aborts with
                // publish_error_no_keystore.
                HashMap<String, Object> keyInfo = fetchKeyInfo();
                if (keyInfo == null || keyInfo.isEmpty()) {
                    boolean generated = tryCreateKeystore();
                    if (generated) {
                        keyInfo = fetchKeyInfo();
                    }
                }
                if (keyInfo == null || keyInfo.isEmpty()) {
                    throw new Exception(StringResolver.getInstance().getString(super.context, R.string.publish_error_no_keystore));
                }
                // The keystore must be downloaded and loaded into keyStoreManager before signApk,
                // which signs with that same keyStoreManager and the password from keyInfo.
                downloadKeystore(MapValueReader.getString(keyInfo, "password"));
                apkBuilder.signApk(keyStoreManager, MapValueReader.getString(keyInfo, "password"));
                publishProgress(new String[]{"Release Apk ready."});
                
            } catch (OutOfMemoryError e) {
                throw new LowMemoryException(StringResolver.getInstance().getString(super.context, R.string.publish_error_out_of_memory));
            } catch (Exception e) {
                throw e;
            }
        }

        /**
         * Decrypts the password from the key info, downloads the keystore for the builder's
         * package name using the login and session ids, and loads it into keyStoreManager, which
         * signApk uses next.
         */
        public final void downloadKeystore(String encryptedPassword) {
            PasswordCipher cipher = new PasswordCipher();
            String password = cipher.decrypt(encryptedPassword);
            HashMap<String, Object> params = new HashMap<>();
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            params.put("package_name", projectBuilder.packageName);
            InputStream keyStoreStream = keyStoreDownloader.downloadKeyStore(params);
            keyStoreManager.loadKeyStore(keyStoreStream, password);
        }

        /**
         * Builds a distinguished name from the user alias and the region country code, with fixed
         * OU and O values and empty L and ST. For alias dev and country US it starts "CN=dev,
         * OU=". A random password is generated, the keystore is created from the name, the fixed
         * 25, the package name and that password, then uploaded with the password encrypted.
         */
        public final boolean tryCreateKeystore() {
            StringBuffer dname = new StringBuffer();
            dname.append("CN=").append(loginSession.getUserAlias());
            dname.append(", OU=").append("sketchware.user.app");
            dname.append(", O=").append("sketchware.user.app");
            dname.append(", L=").append("");
            dname.append(", ST=").append("");
            dname.append(", C=").append(RegionConfig.countryCode);
            String password = KeyStorePasswordGenerator.getRandomString();
            try {
                byte[] keyStoreBytes = this.keyStoreManager.createKeyStore(dname.toString(), 25, projectBuilder.packageName, password);
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("login_id", loginSession.getLoginId());
                params.put("session_id", loginSession.getSessionId());
                params.put("package_name", projectBuilder.packageName);
                params.put("password", new PasswordCipher().encrypt(password));
                String result = httpHelper.uploadKeyStore(params, keyStoreBytes);
                // Returns true only when the server answers exactly "success"; a null or other
                // reply, or any exception while creating or uploading, gives false, and doWork
                // then stops with the no-keystore error.
                return "success".equals(result);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Looks up the stored key info for this login, session and package; the caller treats both
         * null and an empty map as no keystore.
         */
        public final HashMap<String, Object> fetchKeyInfo() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            params.put("package_name", projectBuilder.packageName);
            return httpHelper.getKeyStoreInfo(params);
        }

        /**
         * Same single-cancel guard as in PublishBuildTask, with its own message.
         */
        public void onCancel(DialogInterface dialogInterface) {
            if (!progressState.isCancelRequested()) {
                progressState.setCancelRequested(true);
                showProgressDialog(this);
                publishProgress(new String[]{"Canceling process..."});
                cancelled = true;
            }
        }

        /**
         * Drops the ApkBuilder reference, cleans up the build output and closes the dialog; unlike
         * PublishBuildTask it posts no runnable.
         */
        @Override
        public void onCancelled() {
            super.onCancelled();
            apkBuilder = null;
            projectBuilder.cleanUp();
            dismissProgressDialog();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(String[] messages) {
            updateProgress(messages);
        }
    }

    /**
     * Shown from onResume when the key file is missing and from EditSetupTask for failures that
     * are not API responses; its OK button is handled by ServiceAccountDialogClickListener.
     */
    public final void showServiceAccountDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_service_account_title));
        dialog.setIcon(R.drawable.ic_dialog_error);
        dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_service_account_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new ServiceAccountDialogClickListener(this, dialog));
        dialog.show();
    }

    /**
     * Shown by EditSetupTask when the token request for the service account fails.
     */
    public final void showPublishErrorDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_error_token_title));
        dialog.setIcon(R.drawable.ic_dialog_error);
        dialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_error_token_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string.common_word_ok), new PublishErrorDialogClickListener(this, dialog));
        dialog.show();
    }

    /**
     * Shown when the error activity returns the "projectNotLinked" reason.
     */
    public final void showProjectNotLinkedDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(this, R.string.publish_not_linked_title));
        dialog.setIcon(R.drawable.ic_dialog_error);
        dialog.setMessage(StringResolver.getInstance().getString(this, R.string.publish_not_linked_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string.common_word_ok), new ProjectNotLinkedDialogClickListener(this, dialog));
        dialog.show();
    }

    /**
     * Shown by PublishBuildTask on failure.
     */
    public final void showUploadErrorDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(this, R.string.publish_error_upload_title));
        dialog.setIcon(R.drawable.ic_dialog_error);
        dialog.setMessage(StringResolver.getInstance().getString(this, R.string.publish_error_upload_message));
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string.common_word_ok), new UploadErrorDialogClickListener(this, dialog));
        dialog.show();
    }

    /**
     * Opens the complete screen with the track, version code, publish date and upload flag; its
     * RESULT_OK comes back under PUBLISH_COMPLETE_REQ_CODE and closes this wizard too.
     */
    public final void showPublishCompleteScreen(String releaseTrack, String releaseVersionCode, String publishedDate) {
        Intent intent = new Intent(getApplicationContext(), PublishCompleteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sc_id", scId);
        intent.putExtra("track", releaseTrack);
        intent.putExtra("version_code", releaseVersionCode);
        intent.putExtra("published_dt", publishedDate);
        intent.putExtra("isApkUploaded", isApkUploaded);
        startActivityForResult(intent, PUBLISH_COMPLETE_REQ_CODE);
    }

    /**
     * Used by ReleaseBuildTask to show its failure message under a fixed title.
     */
    public final void showErrorDialog(String message) {
        AppDialog dialog = new AppDialog(this);
        dialog.setIcon(R.drawable.ic_dialog_error);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_error_title));
        dialog.setMessage(message);
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new ErrorDialogClickListener(this, dialog));
        dialog.show();
    }

    /**
     * currentStep is left unchanged, so try again or a later showStep redisplays the same step.
     */
    public void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Packs the API error into extras: the reason of the first listed error only when an error
     * list is present, the code and message when details exist, and the full exception message in
     * every case. The dialog activity's answer comes back under FINAL_STEP_REQ_CODE.
     */
    public final void showGoogleErrorDialog(GoogleJsonResponseException exc, String errorTitle) {
        Intent intent = new Intent(this, GooglePublishExceptionDialogActivity.class);
        intent.putExtra("title", errorTitle);
        GoogleJsonError googleJsonError = exc.getDetails();
        if (googleJsonError != null) {
            if (googleJsonError.getErrors() != null) {
                intent.putExtra("reason", googleJsonError.getErrors().get(0).getReason());
            }
            intent.putExtra("code", googleJsonError.getCode());
            intent.putExtra("msg", googleJsonError.getMessage());
        }
        intent.putExtra("full_json", exc.getMessage());
        startActivityForResult(intent, FINAL_STEP_REQ_CODE);
    }

    
    /**
     * Final publish: replaces the production track's releases with the single trackRelease and
     * commits the edit. Both calls use the editId from EditSetupTask, and the commit runs only if
     * the track update did not throw.
     */
    public class ProductionReleaseTask extends AsyncTask<Void, Void, Void> {

        public Exception exception;

        public ProductionReleaseTask() {
            // The progress indicator is shown at creation and hidden in both branches of
            // onPostExecute.
            showProgress();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                publisherEdits.tracks().update(packageName, editId, "production", new Track().setReleases(Collections.singletonList(trackRelease))).execute();
                publisherEdits.commit(packageName, editId).execute();
                return null;
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(Void result) {
            if (this.exception != null) {
                this.exception.printStackTrace();
                hideProgress();
                if (exception instanceof GoogleJsonResponseException) {
                    showGoogleErrorDialog((GoogleJsonResponseException) exception, StringResolver.getInstance().getString(getApplicationContext(), R.string.publish_error_google_release_title));
                } else {
                    // Other failures show a retry toast and leave the wizard on step 6, so the
                    // user can publish again.
                    ToastUtil.makeText(getApplicationContext(), R.string.common_error_retry, Toast.LENGTH_SHORT).show();
                }
            } else {
                hideProgress();
                // The complete screen gets "production", the first version code of trackRelease as
                // text and today's date as yyyy-MM-dd; versionCodes of [12] give "12".
                showPublishCompleteScreen("production", trackRelease.getVersionCodes().get(0).toString(), new DateFormatter().formatNow("yyyy-MM-dd"));
            }
        }
    }
}
