/*
 * Uploads a project's files to the server, then publishes it, while showing a completion screen
 * filled from the launching Intent. onCreate reads sc_id and starts UploadTask before inflating
 * the layout. The task's doWork uploads six files in order and stops at the first failure. It then
 * sends the publish request with the same login data and, on success, re-marks the local projects
 * that share the package name. Progress goes from reportProgress to the progress dialog. onSuccess
 * or onFailure close that dialog and show a result dialog whose OK button uses
 * ResultDismissListener.
 */
package com.lanvalio.sketch.publish.publishsteps;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.FileUtil;
import a.a.a.ZipUtil;
import a.a.a.FileUploader;
import sketch.shared.util.PublishAppVersion;
import a.a.a.ProgressTask;
import a.a.a.ProjectDataStore;
import sketch.shared.util.ProjectInfo;
import sketch.shared.util.ResultDismissListener;
import a.a.a.ServerApi;
import a.a.a.ProgressCallback;
import app.common.util.StringResolver;
import sketch.shared.util.PublishUploadProgressRunnable;
import app.common.util.MapValueReader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PublishCompleteActivity extends BaseAppCompatActivity implements View.OnClickListener {

    public Button closeButton;
    public TextView noticeText;
    public TextView publishedDateText;
    public TextView titleText;
    public TextView messageText;
    public TextView statusText;
    public TextView trackText;
    public TextView subtitleText;
    public TextView versionCodeText;

    /**
     * Sent as publish_id in the publish request, which is made only after every upload succeeds.
     */
    public int publishId;
    /**
     * Project id taken from the sc_id extra. It must be set before UploadTask is built, because
     * the task's constructor reads it into ProjectInfo.
     */
    public String scId;

    /**
     * The title comes from a string resource while the message is plain text, so onFailure can
     * pass its message through unchanged.
     */
    public final void showResultDialog(int iconRes, int titleRes, String message) {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), titleRes));
        dialog.setIcon(iconRes);
        dialog.setMessage(message);
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new ResultDismissListener(this, dialog));
        dialog.show();
    }

    // 업로드 처리 (백그라운드)
    public class UploadTask extends ProgressTask implements ProgressCallback {

        /**
         * Holds the last server reply. After doWork it is either the first failing upload's reply
         * or the publish reply, and onSuccess compares it with "success".
         */
        public String result = null;
        public ProgressDialog progressDialog;
        public ProjectInfo projectInfo;

        public UploadTask(Context context) {
            super(context);

            PublishCompleteActivity.this.addTask(this);
            projectInfo = new ProjectInfo(context, scId);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            
            // The dialog starts indeterminate and cannot be cancelled by the user. setProgress
            // later turns it into a 0 to 100 bar, and dismissProgress closes it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_progress_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String[] values) {
            setProgress(values);
        }

        @Override
        public void onSuccess() {
            dismissProgress();
            // A null result, or any reply other than "success" from an upload or from the publish
            // call, leads to the failure dialog.
            if ("success".equals(result)) {
                showResultDialog(R.drawable.ic_dialog_success, R.string.publish_upload_success_title, StringResolver.getInstance().getString(context, R.string.publish_upload_success_message));
            } else {
                showResultDialog(R.drawable.ic_dialog_error, R.string.publish_upload_failed_title, StringResolver.getInstance().getString(context, R.string.publish_upload_failed_message));
            }
        }

        @Override
        public void reportProgress(long sent, long total) {
            // Percent of sent against total, for example 512 of 2048 gives 25. total must
            // be nonzero.
            publishProgress(new String[]{String.valueOf((int) ((sent * 100) / total))});
        }

        @Override
        public void onFailure(String message) {
            dismissProgress();
            showResultDialog(R.drawable.ic_dialog_error, R.string.publish_upload_failed_title, message);
        }

        @Override
        public void doWork() {
            FileUtil fileUtil = new FileUtil();
            ZipUtil zipUtil = new ZipUtil();
            byte[] bytes;

            // The login and session ids go with every upload. The publish fields are later added
            // to this same map, so the publish request carries both sets.
            HashMap<String, Object> data = new HashMap<>();
            data.put("login_id", loginSession.getLoginId());
            data.put("session_id", loginSession.getSessionId());

            ArrayList<UploadFileBean> uploadBeans = new ArrayList<>();
            // Icons folder, then sc_id, then icon.png: the same file PublishSelectProject shows as
            // a project's custom icon.
            String iconPath = AdConfig.getIconsDir() + File.separator + projectInfo.scId + File.separator + "icon.png";
            String projectPath = AdConfig.getProjectDir(projectInfo.scId) + File.separator + "project";

            // The upload order is fixed: project text, then icon, then the data, image, sound and
            // font folders, each sent as a zip. The loop index passed to the UI follows this
            // order, from 0 to 5.
            uploadBeans.add(new UploadFileBean(MediaType.PLAIN_TEXT_UTF_8, "project", projectPath));
            uploadBeans.add(new UploadFileBean(MediaType.PNG, "icon.png", iconPath));
            uploadBeans.add(new UploadFileBean(MediaType.ZIP, "data.zip",
                AdConfig.getDataDir(projectInfo.scId)));
            uploadBeans.add(new UploadFileBean(MediaType.ZIP, "res_image.zip",
                AdConfig.getImagesDirectoryPath() + File.separator + projectInfo.scId));
            uploadBeans.add(new UploadFileBean(MediaType.ZIP, "res_sound.zip",
                AdConfig.getSoundsDirectoryPath() + File.separator + projectInfo.scId));
            uploadBeans.add(new UploadFileBean(MediaType.ZIP, "res_font.zip",
                AdConfig.getFontsDirectoryPath() + File.separator + projectInfo.scId));

            for (int i = 0; i < uploadBeans.size(); i++) {
                UploadFileBean uploadBean = uploadBeans.get(i);

                // Posts the current index and the whole list to the UI thread before each file is
                // read.
                runOnUiThread(new PublishUploadProgressRunnable(this, i, uploadBeans));

                // 전송할 파일이 없어도 진행되어야 함.
                bytes = null;
                // Text and PNG files go through FileUtil. Zip entries use ZipUtil, and
                // their paths are the data path or per-project resource folders.
                if (uploadBean.contentType.equals(MediaType.PLAIN_TEXT_UTF_8.toString())) {
                    bytes = fileUtil.readBytes(uploadBean.path);
                } else if (uploadBean.contentType.equals(MediaType.PNG.toString())) {
                    bytes = fileUtil.readBytes(uploadBean.path);
                } else if (uploadBean.contentType.equals(MediaType.ZIP.toString())) {
                    bytes = zipUtil.zipToBytes(uploadBean.path);
                }

                // An unmatched type or a null read leaves bytes null, and the empty array keeps
                // FileUploader from receiving null.
                if (bytes == null) {
                    bytes = new byte[0];
                }

                // 파일전송
                result = new FileUploader(this).upload(data, uploadBean, bytes);
                // A failed upload ends the task, so publishProject below can't hide it.
                if (!"success".equals(result)) {
                    return;
                }
            }

            ServerApi serverApi = new ServerApi();
            // The publish fields are added to the map that already holds login_id and session_id.
            data.put("publish_id", publishId);
            data.put("package_name", projectInfo.packageName);
            data.put("ver_code", projectInfo.versionCode);
            data.put("ver_name", projectInfo.versionName);
            data.put("app_name", projectInfo.appName);
            data.put("sketchware_ver", PublishAppVersion.getVersionCode(context));

            // From here result holds the publish reply, replacing the last upload's "success".
            result = serverApi.publishProject(data);

            // 프로젝트 파일 업로드 성공시 로컬데이터 갱신
            if ("success".equals(result)) {
                HashMap<String, Object> map;
                // Every stored project with this package name is rewritten and saved: the
                // published sc_id gets proj_type 1 and the others get 0. For example, if 601 and
                // 602 share a package and 602 is published, 602 becomes 1 and 601 becomes 0.
                // PublishSelectProject lists only type 0, so 602 drops out of its list.
                Iterator<HashMap<String, Object>> iterator = ProjectDataStore.getProjects().iterator();
                while (iterator.hasNext()) {
                    map = iterator.next();
                    if (MapValueReader.getString(map, "my_sc_pkg_name").equals(projectInfo.packageName)) {
                        String sc_id = MapValueReader.getString(map, "sc_id");
                        if (sc_id.equals(projectInfo.scId)) {
                            map.put("proj_type", 1);
                        } else {
                            map.put("proj_type", 0);
                        }
                        ProjectDataStore.saveProject(sc_id, map);
                    }
                }
            }
        }

        public void setProgress(String... values) {
            // Called from onProgressUpdate. The first call switches the indeterminate dialog to a
            // determinate bar with a maximum of 100.
            progressDialog.setIndeterminate(false);

            progressDialog.setMax(100);
            // values[0] must be a decimal integer string, as produced by reportProgress.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        public final void dismissProgress() {
            // This tolerates a dialog that was never created or is already closed, since both
            // onFailure and onSuccess call it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The close button reports RESULT_OK to the caller whether or not the upload succeeded.
        if (v.getId() == R.id.btn_close) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no Intent, the activity returns before setContentView and starts no upload.
        if (intent == null) {
            return;
        }

        // Access is checked before scId is read, so a refused user triggers no upload.
        if (!isAccessAllowed()) {
            finish();
            return;
        }
        scId = intent.getStringExtra("sc_id");
        // The upload starts before the layout is inflated, and it runs independently of the views
        // set up below.
        new UploadTask(this).execute(new Void[0]);
        setContentView(R.layout.activity_publish_complete);

        titleText = findViewById(R.id.tv_complete_title);
        titleText.setText(StringResolver.getInstance().getString(getApplicationContext(),
            R.string.publish_complete_title));

        messageText = findViewById(R.id.tv_complete_message);
        messageText.setText(StringResolver.getInstance().getString(getApplicationContext(),
            R.string.publish_complete_message));

        statusText = findViewById(R.id.tv_status_label);
        statusText.setText(StringResolver.getInstance().getString(getApplicationContext(),
            R.string.publish_complete_status));

        trackText = findViewById(R.id.tv_track);

        subtitleText = findViewById(R.id.tv_subtitle);
        subtitleText.setText(StringResolver.getInstance().getString(getApplicationContext(),
            R.string.publish_complete_subtitle));

        versionCodeText = findViewById(R.id.tv_version_code);

        noticeText = findViewById(R.id.tv_notice);
        noticeText.setText(StringResolver.getInstance().getString(getApplicationContext(),
            R.string.publish_complete_notice));

        publishedDateText = findViewById(R.id.tv_date_created);

        closeButton = findViewById(R.id.btn_close);
        closeButton.setText(StringResolver.getInstance().getString(getApplicationContext(),
            R.string.publish_complete_close));
        closeButton.setOnClickListener(this);

        // The track, version code and published date extras are shown exactly as passed.
        trackText.setText(intent.getStringExtra("track"));
        versionCodeText.setText(intent.getStringExtra("version_code"));
        publishedDateText.setText(intent.getStringExtra("published_dt"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // finish does not end onResume, so the screen view below is still sent.
        if (!isAccessAllowed()) {
            finish();
        }
        super.tracker.setScreenName(PublishCompleteActivity.class.getSimpleName().toString());
        super.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
