/*
 * One page of the publish wizard that chooses how the release APK is signed and then builds it and
 * uploads it to the Play edit. onNextClicked has three branches. If an APK is already uploaded, it
 * moves to the next step. With the own-key choice, it sends the picked key store through
 * KeyUploadTask and then starts the release build. Otherwise it starts the build directly. The
 * activity then hands the signed APK to onReleaseBuildReady, which runs ApkUploadTask. A
 * successful upload sets isApkUploaded, so later Next clicks skip signing. Each task shows
 * progress when it is created and hides it in onPostExecute.
 */
package app.core.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.publish.PublishActivity;

import java.io.File;
import java.util.HashMap;

import a.a.a.FileUtil;
import a.a.a.LoginSession;
import a.a.a.ServerApi;
import app.common.util.DialogViewInflater;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

/**
 * Step 5 (only when an APK is uploaded): the release APK is built and signed with the project's
 * key store on the server, which is made there when absent, or first replaced by the user's own
 * key store file (picked with request 705, with its password). The signed APK is then uploaded to
 * the edit.
 */
public class PublishKeyStep extends LinearLayout implements View.OnClickListener {
    public PublishActivity activity;
    public LoginSession session;
    public String releaseApkPath;
    /**
     * When true, onNextClicked only advances. Nothing is rebuilt or uploaded again.
     */
    public boolean isApkUploaded;
    public String packageName;
    public String editId;
    public AndroidPublisher.Edits edits;
    public RadioGroup keyGroup;
    public TextView keyFileText;
    public EditText keyPasswordEdit;
    public TextView messageText;
    /**
     * Stays null until setKeyFilePath runs. While it is null, the own-key choice cannot proceed.
     */
    public String keyFilePath;

    public PublishKeyStep(PublishActivity activity, LoginSession session, String releaseApkPath, int checkedKeyBtnId, boolean isApkUploaded, String packageName, String iconUrl, String editId, AndroidPublisher.Edits edits) {
        super(activity);
        this.activity = activity;
        this.session = session;
        this.releaseApkPath = releaseApkPath;
        this.isApkUploaded = isApkUploaded;
        this.packageName = packageName;
        this.editId = editId;
        this.edits = edits;
        DialogViewInflater.inflate(activity, this, R.layout.publish_key_step);
        keyGroup = findViewById(R.id.rg_key);
        keyFileText = findViewById(R.id.tv_key_file);
        keyPasswordEdit = findViewById(R.id.et_key_password);
        messageText = findViewById(R.id.tv_key_message);
        findViewById(R.id.rb_own_key).setOnClickListener(this);
        ((RadioButton) findViewById(checkedKeyBtnId == R.id.rb_own_key ? R.id.rb_own_key : R.id.rb_server_key)).setChecked(true);
        if (isApkUploaded) {
            messageText.setText(R.string.publish_key_apk_uploaded);
        }
    }

    public int getCheckedBtnId() {
        return keyGroup.getCheckedRadioButtonId();
    }

    /** Picks the own key store file. */
    @Override
    public void onClick(View view) {
        // Any MIME type is accepted, so the key store file is not filtered out of the picker. The
        // chosen path reaches this step through setKeyFilePath.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        activity.startActivityForResult(intent, 705);
    }

    public void setKeyFilePath(String path) {
        keyFilePath = path;
        keyFileText.setText(path);
    }

    public void showCertificateMismatch() {
        messageText.setText(R.string.publish_key_certificate_mismatch);
    }

    public void onNextClicked() {
        // The upload check comes first, so a finished upload is never repeated even if the user
        // switches the key choice afterwards.
        if (isApkUploaded) {
            activity.goNextStep();
        } else if (getCheckedBtnId() == R.id.rb_own_key) {
            // Both a picked file and a non-empty password are needed. If either is missing, a
            // toast is shown and the step stays.
            if (keyFilePath == null || keyPasswordEdit.getText().length() == 0) {
                ToastUtil.makeText(activity, R.string.publish_key_own_required, Toast.LENGTH_SHORT).show();
                return;
            }
            new KeyUploadTask().execute();
        } else {
            activity.startReleaseBuild();
        }
    }

    /** The release build is signed: its APK goes to the edit. */
    public void onReleaseBuildReady(String apkPath) {
        // ApkUploadTask reads the field rather than a parameter, so the path must be stored before
        // the task starts.
        releaseApkPath = apkPath;
        new ApkUploadTask().execute();
    }

    /** Makes the picked key store the project's key store on the server, then builds. */
    public class KeyUploadTask extends AsyncTask<Void, Void, String> {

        public KeyUploadTask() {
            activity.showProgress();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HashMap<String, Object> data = new HashMap<>();
                data.put("login_id", session.getLoginId());
                data.put("session_id", session.getSessionId());
                data.put("package_name", packageName);
                // The password is encrypted before it goes into the form. The key store file is
                // read fully into memory and sent with the form.
                data.put("password", new PasswordCipher().encrypt(keyPasswordEdit.getText().toString()));
                return new ServerApi().uploadKeyStore(data, new FileUtil().readBytes(keyFilePath));
            } catch (Exception e) {
                // Any failure, including an unreadable file, becomes null. onPostExecute treats
                // null like any other reply that is not "success".
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            activity.hideProgress();
            // Only the exact reply "success" continues to the build. The constant is on the left,
            // so a null result goes to the error toast.
            if ("success".equals(result)) {
                activity.startReleaseBuild();
            } else {
                ToastUtil.makeText(activity, R.string.common_error_retry, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public class ApkUploadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread and read in onPostExecute. It stays null when the upload
         * succeeds.
         */
        private Exception exception;

        public ApkUploadTask() {
            activity.showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AndroidPublisher.Edits.Apks.Upload upload = edits.apks().upload(packageName, editId,
                    new FileContent("application/vnd.android.package-archive", new File(releaseApkPath)));
                // Direct upload sends the APK in a single request instead of resumable chunks.
                upload.getMediaHttpUploader().setDirectUploadEnabled(true);
                upload.execute();
            } catch (Exception e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.hideProgress();
            // Google API errors get the detailed dialog and any other failure gets a retry toast.
            // Only a clean upload marks the APK as uploaded and advances.
            if (exception instanceof GoogleJsonResponseException) {
                activity.showGoogleErrorDialog((GoogleJsonResponseException) exception, StringResolver.getInstance().getString(activity, R.string.publish_error_google_release_title));
            } else if (exception != null) {
                ToastUtil.makeText(activity, R.string.common_error_retry, Toast.LENGTH_SHORT).show();
            } else {
                isApkUploaded = true;
                activity.goNextStep();
            }
        }
    }
}
