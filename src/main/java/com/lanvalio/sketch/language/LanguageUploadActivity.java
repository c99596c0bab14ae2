/*
 * Uploads the device's local language file with a user-written description. The version and
 * language code come from the intent and fill the form in onPostCreate. Saving checks the
 * description and the file size, then runs UploadLanguageTask. That task reads the form's fields,
 * the login session and the file, and sends them through ServerApi. Its answer string picks the
 * outcome: a completion dialog whose OK ends the screen with RESULT_OK, a toast for a known
 * refusal, or the generic failure toast.
 */
package com.lanvalio.sketch.language;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.FileUtil;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.core.LocalDatabase;
import app.common.util.ClickGuard;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import app.core.util.DataEncoder;
import sketch.common.core.NavigationClickListener;

/**
 * Shares the local language file (AdConfig.getLanguageFilePath()) with a description. Extras
 * "xmlversion" and "xmllanguagecode": the file's version and language. Ends with RESULT_OK once
 * the server took it. LanguageModifyActivity reuses the form to re-upload a shared language.
 */
public class LanguageUploadActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public Toolbar toolbar;
    public TextView languageNameText;
    public TextView versionText;
    public EditText descriptionInput;
    public Button submitButton;
    /**
     * Holds the "xmlversion" extra; onPostCreate copies it into versionText, and the task sends
     * that text as the version.
     */
    public String versionName;
    /**
     * Holds the "xmllanguagecode" extra, or null when absent. It is sent as language_code and
     * shown upper-cased in the completion dialog.
     */
    public String languageCode;
    /** The store "L01" of the installed language. */
    public LocalDatabase languageStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_upload);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(this, R.string.language_title_upload));
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        versionName = getIntent().getStringExtra("xmlversion");
        languageCode = getIntent().getStringExtra("xmllanguagecode");
        languageStore = new LocalDatabase(getApplicationContext(), "L01");
        languageNameText = findViewById(R.id.tv_language_name);
        versionText = findViewById(R.id.tv_version);
        descriptionInput = findViewById(R.id.et_description);
        submitButton = findViewById(R.id.btn_save);
        submitButton.setText(StringResolver.getInstance().getString(this, R.string._ccm_common_upload));
        submitButton.setOnClickListener(this);
        // Cancel closes the screen without a result, so the caller receives the default
        // RESULT_CANCELED.
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The language's name in its own language, e.g. "de" gives "Deutsch".
        Locale locale = new Locale(languageCode == null ? "" : languageCode);
        languageNameText.setText(locale.getDisplayLanguage(locale));
        // Fields set in onCreate are read here, so this must run after onCreate, which the
        // activity lifecycle guarantees.
        versionText.setText(versionName);
    }

    @Override
    public void onClick(View view) {
        // A tap that ClickGuard reports as a double click is dropped before any action, so it
        // cannot start a second upload or finish twice.
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.btn_save) {
            saveLanguage();
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }

    /** The description is required: when empty, nothing is sent and the field gets the focus. */
    public void saveLanguage() {
        // Trimming makes a description of only spaces count as empty, e.g. "   " becomes "" and
        // blocks the upload.
        if (descriptionInput.getText().toString().trim().isEmpty()) {
            descriptionInput.requestFocus();
            return;
        }
        // The task's constructor already registers it and shows the progress dialog, before
        // startUpload checks the size. File.length() is 0 for a missing file, so that case also
        // takes the early exit.
        startUpload((int) new File(AdConfig.getLanguageFilePath()).length(), new UploadLanguageTask(getApplicationContext()));
    }

    /** Runs the upload task; an empty or missing file (size 0) is not sent. */
    public void startUpload(int fileSize, ProgressTask task) {
        if (fileSize <= 0) {
            // Progress was shown when the task was built, so this exit must hide it or the
            // non-cancelable dialog would stay up.
            hideProgress();
            ToastUtil.makeText(this, StringResolver.getInstance().getString(this, R.string.language_File_not_found), Toast.LENGTH_SHORT).show();
            return;
        }
        task.execute();
    }

    /** The upload's or modify's end: the message with the language and version; OK closes with RESULT_OK. */
    public void showCompleteDialog(String message, String version, String languageCode) {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(message);
        dialog.setMessage(languageCode.toUpperCase() + " Ver " + version);
        dialog.setCancelable(false);
        dialog.setPositiveButton(StringResolver.getInstance().getString(this, R.string._ccm_common_ok), new CompleteOkListener(dialog));
        dialog.show();
    }

    public class CompleteOkListener implements View.OnClickListener {
        private final AppDialog dialog;

        public CompleteOkListener(AppDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }

    public class UploadLanguageTask extends ProgressTask {
        /**
         * The server's answer; onSuccess compares it with "upload_success", "already_exist" and
         * "access_denied".
         */
        public String result;

        public UploadLanguageTask(Context context) {
            super(context);
            // Registering the task lets the activity's onDestroy cancel it if it has not finished.
            // showProgress puts up a dialog that cannot be cancelled, and each end path below
            // hides it again.
            addTask(this);
            showProgress();
        }

        @Override
        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("language_code", languageCode);
            // The version is taken from the shown text rather than the extra; both hold the same
            // value once onPostCreate has run.
            params.put("version", versionText.getText().toString());
            params.put("description", descriptionInput.getText().toString());
            // The login and session ids come from the LoginSession created in the base class's
            // onCreate.
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            // The file is read again at send time from the same path whose size was checked, and
            // DataEncoder turns its content into the string sent with the parameters.
            String fileData = new DataEncoder().encode(new FileUtil().readFile(AdConfig.getLanguageFilePath()));
            result = new ServerApi().uploadLanguage(params, fileData);
        }

        @Override
        public void onSuccess() {
            hideProgress();
            // Putting the literal first means a null result matches none of the three codes and
            // falls through to onFailure instead of throwing.
            if ("upload_success".equals(result)) {
                showCompleteDialog(StringResolver.getInstance().getString(context, R.string.language_dialog_msg_upload_success),
                    versionText.getText().toString(), languageCode);
            } else if ("already_exist".equals(result)) {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.language_error_already_exist), Toast.LENGTH_SHORT).show();
            } else if ("access_denied".equals(result)) {
                ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.error_login_required), Toast.LENGTH_SHORT).show();
            } else {
                // Any unrecognised answer, including null, gets the same generic upload-error
                // toast as a failed request.
                onFailure(result);
            }
        }

        @Override
        public void onFailure(String message) {
            hideProgress();
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.language_error_upload), Toast.LENGTH_SHORT).show();
        }
    }
}
