/*
 * Lets the owner edit a language entry they uploaded. It fetches the entry's record, shows it in
 * the form inherited from LanguageUploadActivity, and sends the edited version and description
 * back with the language file. onPostCreate reads user_id and language_code from the intent and
 * starts LoadLanguageTask, whose single-row result becomes languageInfo and fills the fields.
 * Saving writes the form values into languageInfo, then hands the stored file size and a
 * SaveLanguageTask to startUpload. SaveLanguageTask builds its request from languageInfo and the
 * login session, so languageInfo is the state shared by loading, the form and saving.
 */
package com.lanvalio.sketch.language;

import a.a.a.ServerApi;
import a.a.a.AdConfig;
import a.a.a.ProgressTask;
import app.core.util.DataEncoder;
import app.common.util.ClickGuard;
import a.a.a.FileUtil;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.ToastUtil;
import app.common.util.StringResolver;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lanvalio.sketch.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageModifyActivity extends LanguageUploadActivity {
    /**
     * Record of the language being edited, set only from the first row of the load result;
     * saveLanguage and SaveLanguageTask read and write it, and it is null until loading succeeds.
     */
    public HashMap<String, Object> languageInfo;
    /**
     * Stays -1 when the intent has no user_id extra; it is sent with both the load request and the
     * save request.
     */
    public int userId = -1;
    /**
     * Overwritten in onPostCreate by the intent extra, which is null if the extra is absent; only
     * the load request uses it, while the save sends the code held in languageInfo.
     */
    public String languageCode = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reuses the inherited upload layout, relabelling the title and the submit button for
        // editing.
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_title_modify));
        this.submitButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_save));
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The intent is read here rather than in onCreate, and the load starts at once; the task's
        // constructor shows the progress indicator.
        this.userId = getIntent().getIntExtra("user_id", -1);
        this.languageCode = getIntent().getStringExtra("language_code");
        new LoadLanguageTask(getApplicationContext()).execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Clicks that ClickGuard reports as double clicks are dropped, and ids other than cancel
        // and save are ignored.
        if (!ClickGuard.isDoubleClick()) {
            int id = view.getId();
            if (id != R.id.btn_cancel) {
                if (id == R.id.btn_save) {
                    saveLanguage();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void saveLanguage() {
        // An empty description blocks the save: focus moves to the field and nothing is sent.
        if (this.descriptionInput.getText().length() > 0) {
            // The form values go into languageInfo first because SaveLanguageTask builds its
            // request from that map, not from the views.
            this.languageInfo.put("version", this.versionText.getText().toString());
            this.languageInfo.put("description", this.descriptionInput.getText().toString());
            // The file size passed here comes from the loaded record, not from the file that will
            // be sent.
            startUpload(MapValueReader.getInt(this.languageInfo, "file_size"), new SaveLanguageTask(getApplicationContext()));
            return;
        }
        this.descriptionInput.requestFocus();
    }

    public final void populateFields() {
        // The language name is shown in that language itself, e.g. the code "fr" gives "français".
        Locale locale = new Locale(MapValueReader.getString(this.languageInfo, "language_code"));
        this.languageNameText.setText(locale.getDisplayLanguage(locale));
        // The version field shows the inherited versionName, not the version stored in the record.
        this.versionText.setText(this.versionName);
        this.descriptionInput.setText(MapValueReader.getString(this.languageInfo, "description"));
    }

    public class LoadLanguageTask extends ProgressTask {
        public List<Object> result;

        public LoadLanguageTask(Context context) {
            super(context);
            // Registering with addTask and showing progress happen at construction, before execute
            // is called.
            LanguageModifyActivity.this.addTask(this);
            LanguageModifyActivity.this.showProgress();
        }

        @Override
        public void doWork() {
            ServerApi apiClient = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", LanguageModifyActivity.this.userId);
            params.put("language_code", LanguageModifyActivity.this.languageCode);
            this.result = apiClient.getLanguage(params);
        }

        @Override
        public void onSuccess() {
            // Exactly one row is expected; no result, an empty list or several rows all count as
            // an error, and the screen closes.
            if (this.result == null || this.result.size() != 1) {
                ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.commonerror_retry), Toast.LENGTH_SHORT).show();
                LanguageModifyActivity.this.hideProgress();
                LanguageModifyActivity.this.finish();
                return;
            }
            // The row is cast to HashMap; populateFields then reads language_code and description
            // from it.
            LanguageModifyActivity.this.languageInfo = (HashMap) this.result.get(0);
            LanguageModifyActivity.this.populateFields();
            LanguageModifyActivity.this.hideProgress();
        }

        @Override
        public void onFailure(String message) {
            ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.commonerror_retry), Toast.LENGTH_SHORT).show();
            LanguageModifyActivity.this.hideProgress();
            LanguageModifyActivity.this.finish();
        }
    }

    public class SaveLanguageTask extends ProgressTask {
        public String result;

        public SaveLanguageTask(Context context) {
            super(context);
            LanguageModifyActivity.this.addTask(this);
            LanguageModifyActivity.this.showProgress();
        }

        @Override
        public void doWork() {
            ServerApi apiClient = new ServerApi();
            FileUtil fileUtil = new FileUtil();
            DataEncoder dataEncoder = new DataEncoder();
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", LanguageModifyActivity.this.userId);
            params.put("language_code", MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "language_code"));
            params.put("version", MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "version"));
            params.put("description", MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "description"));
            params.put("login_id", LanguageModifyActivity.this.loginSession.getLoginId());
            params.put("session_id", LanguageModifyActivity.this.loginSession.getSessionId());
            // The file at AdConfig's language path is read, encoded with DataEncoder, and sent
            // with the text fields in one modifyLanguage call.
            this.result = apiClient.modifyLanguage(params, dataEncoder.encode(fileUtil.readFile(AdConfig.getLanguageFilePath())));
        }

        @Override
        public void onSuccess() {
            LanguageModifyActivity.this.hideProgress();
            String response = this.result;
            // The response is matched by substring in a fixed order: modify_success, then
            // modify_fail, then access_denied. A null response, or one containing none of them,
            // gets the generic modify error.
            if (response != null && response.indexOf("modify_success") >= 0) {
                // The store is cleared first, so it holds only the four fields of this save.
                LanguageModifyActivity.this.languageStore.clear();
                LanguageModifyActivity.this.languageStore.put("L01I1", LanguageModifyActivity.this.userId);
                LanguageModifyActivity.this.languageStore.put("L01I2", MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "language_code"));
                LanguageModifyActivity.this.languageStore.put("L01I3", MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "version"));
                LanguageModifyActivity.this.languageStore.put("L01I4", MapValueReader.getInt(LanguageModifyActivity.this.languageInfo, "file_size"));
                LanguageModifyActivity.this.languageStore.commit();
                // The network is checked again after the save succeeds; only when it is available
                // is the completion dialog shown with the saved version and code.
                if (NetworkUtil.isNetworkAvailable(this.context)) {
                    LanguageModifyActivity.this.showCompleteDialog(StringResolver.getInstance().getString(this.context, R.string.language_dialog_msg_modify_success), MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "version"), MapValueReader.getString(LanguageModifyActivity.this.languageInfo, "language_code"));
                    return;
                }
                ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.common_message_no_network), Toast.LENGTH_SHORT).show();
                // Without a network the screen closes directly instead of showing the completion
                // dialog.
                LanguageModifyActivity.this.setResult(RESULT_OK);
                LanguageModifyActivity.this.finish();
            } else if (response != null && response.indexOf("modify_fail") >= 0) {
                ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.language_error_modify), Toast.LENGTH_SHORT).show();
            } else if (response == null || response.indexOf("access_denied") < 0) {
                ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.language_error_modify), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.error_login_required), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String message) {
            // A failed save hides progress and shows an error but, unlike a failed load, does not
            // finish the screen.
            LanguageModifyActivity.this.hideProgress();
            ToastUtil.makeText(LanguageModifyActivity.this.getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.language_error_modify), Toast.LENGTH_SHORT).show();
        }
    }
}
