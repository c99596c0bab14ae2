/*
 * Shows the details of a shared project fetched from a server and, on request, downloads its files
 * and installs them as a new local project. The dynamic link in the launching intent is resolved
 * in onPostCreate, and ProjectInfoTask looks up the project by the encoded projectKey. It accepts
 * a single result, binds it into the text views and hides the import button once the project has
 * expired. runDownloadTask starts ProjectDownloadTask, which reads the bound projectInfo, fetches
 * six files into a temp folder and unpacks them under a freshly generated project id. A result
 * dialog then reports the outcome, and finish() rebuilds a back stack to MainActivity when this
 * activity is the task root.
 */
package com.lanvalio.sketch.tools;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.DynamicLinkFailureListener;
import a.a.a.DynamicLinkSuccessListener;
import a.a.a.DynamicLinks;
import a.a.a.ImportResultOkListener;
import a.a.a.ImportResultDismissListener;
import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import a.a.a.ZipUtil;
import a.a.a.ImportClickListener;
import a.a.a.ImportNavigationListener;
import a.a.a.ProgressCallback;
import a.a.a.ProgressCancelListener;
import a.a.a.ProgressTask;
import a.a.a.ProgressUpdateRunnable;
import a.a.a.ProjectDataStore;
import a.a.a.JsonMapParser;
import a.a.a.ServerApi;
import a.a.a.UrlIdEncoder;
import app.common.util.DateFormatter;
import app.common.util.MapValueReader;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;

import com.lanvalio.sketch.MainActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Both inner tasks are inner classes, so they read and write this activity's fields directly and
 * call its UI helpers when they finish.
 */
public class ImportProjectActivity extends BaseAppCompatActivity {
    public Toolbar toolbar;
    /**
     * Stays null until bindProjectInfo stores the single server result. ProjectDownloadTask later
     * reads url_id, user_id, package_name and app_name from it, so a download needs a bound
     * project first.
     */
    public HashMap<String, Object> projectInfo;
    /**
     * Passed through UrlIdEncoder.encode and sent as the url_id search argument by
     * ProjectInfoTask.fetchProjectInfo.
     */
    public String projectKey;
    public TextView aliasLabel;
    public TextView appNameLabel;
    public TextView pkgNameLabel;
    public TextView expireLabel;
    public TextView aliasText;
    public TextView appNameText;
    public TextView pkgNameText;
    public TextView expireText;
    public Button importButton;

    /**
     * Downloads and installs the bound project in doWork(). Each FileDownloader it creates
     * receives this task, which is why it also implements ProgressCallback and turns byte counts
     * into percentages.
     */
    public class ProjectDownloadTask extends ProgressTask implements ProgressCallback {
        public FileUtil fileManager = new FileUtil();
        /**
         * Written by downloadProject in doWork() and read by onSuccess() to choose between the
         * success and failure dialogs; an early return from the path check leaves it false.
         */
        public boolean success;

        /**
         * Created in onPreExecute(), so onProgressUpdate and dismissProgressDialog rely on
         * onPreExecute having run first.
         */
        public ProgressDialog progressDialog;

        public ProjectDownloadTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void onSuccess() {
            dismissProgressDialog();

            // The success text depends on the task position: the root variant is shown when
            // finish() will also open MainActivity, and the other variant otherwise.
            if (success) {
                String message = StringResolver.getInstance().getFormattedString(this.context, R.string.import_project_success_root, MapValueReader.getString(projectInfo, "app_name"));

                if (!isTaskRoot()) {
                    message = StringResolver.getInstance().getFormattedString(this.context, R.string.import_project_success, MapValueReader.getString(projectInfo, "app_name"));
                }

                showResultDialog(R.drawable.ic_dialog_success, R.string.import_project_success_title, message);
            } else {
                showResultDialog(R.drawable.ic_dialog_error, R.string.import_project_failed_title, StringResolver.getInstance().getString(this.context, R.string.import_project_failed));
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
            // The first update switches the bar from indeterminate to a 0–100 scale; values[0]
            // must be a decimal integer string, as produced by reportProgress.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        public void onFailure(String errMsg) {
            dismissProgressDialog();
            // errMsg is shown as the dialog body exactly as the task passed it.
            showResultDialog(R.drawable.ic_dialog_error, R.string.import_project_failed_title, errMsg);
        }

        private void downloadProject() {
            HashMap<String, Object> downArgs = new HashMap<>();
            downArgs.put("url_id", MapValueReader.getValue(projectInfo, "url_id"));
            downArgs.put("user_id", MapValueReader.getValue(projectInfo, "user_id"));

            // The staging folder is the temp path plus the package name, e.g. package
            // "com.example.app" gives "<temp>/com.example.app/".
            String downDestPath = new StringBuilder().append(AdConfig.getTempPath()).append(File.separator).append(MapValueReader.getString(projectInfo, "package_name")).append(File.separator).toString();
            // The package name comes from the server, so the canonical check stops names such as
            // "../x" from pointing the delete and writes below outside the temp folder. Rejection
            // leaves success false, so onSuccess shows the failure dialog.
            if (!isInsideDir(AdConfig.getTempPath(), downDestPath)) {
                this.success = false;
                return;
            }
            // Clears whatever an earlier import of the same package left behind, which matters
            // because the failure path below never deletes the staging folder.
            fileManager.deletePath(downDestPath);
            fileManager.makeDirectories(downDestPath);

            // Every import fetches these six names in this order, and the list index doubles as
            // the progress step sent to ProgressUpdateRunnable.
            ArrayList<String> downFiles = new ArrayList<>();
            downFiles.add("project");
            downFiles.add("icon.png");
            downFiles.add("data.zip");
            downFiles.add("res_image.zip");
            downFiles.add("res_sound.zip");
            downFiles.add("res_font.zip");
            boolean isSuccess = true;
            int fileCount = downFiles.size();
            for (int i = 0; i < downFiles.size(); i++) {
                String downFile = downFiles.get(i);
                runOnUiThread(new ProgressUpdateRunnable(this, i, fileCount));

                downArgs.put("file_name", downFile);
                FileDownloader downloader = new FileDownloader(this);
                String downDestPathFile = new StringBuilder().append(downDestPath).append(File.separator).append(downFile).toString();
                // Because of the short-circuit, once one file fails the later download() calls are
                // skipped. The loop still posts a progress step for each remaining file, and
                // success ends false.
                isSuccess = isSuccess && downloader.download(downArgs, downDestPathFile);
            }
            this.success = isSuccess;

            if (this.success) {
                ZipUtil decompressor = new ZipUtil();
                // A new id is generated for each import, so the installed copy is kept apart from
                // the project it was shared from.
                String projectId = ProjectDataStore.generateScId();
                String projectPath = AdConfig.getProjectDir(projectId);
                fileManager.makeDirectories(projectPath);
                String srcProj = new StringBuilder().append(downDestPath).append(File.separator).append("project").toString();
                String destProj = new StringBuilder().append(projectPath).append(File.separator).append("project").toString();

                fileManager.deletePath(destProj);
                // The "project" file is read as text and parsed into a map. sc_id is overwritten
                // with the new id before saving, so the stored record matches the folders created
                // below.
                HashMap<String, Object> projectMap = JsonMapParser.parse(fileManager.toText(fileManager.readBytes(srcProj)));
                projectMap.put("sc_id", projectId);
                ProjectDataStore.saveProject(projectId, projectMap);

                String srcIcon = new StringBuilder().append(downDestPath).append(File.separator).append("icon.png").toString();
                String destIconDir = new StringBuilder().append(AdConfig.getIconsDir()).append(File.separator).append(projectId).toString();
                fileManager.makeDirectories(destIconDir);
                String destIconFile = new StringBuilder().append(destIconDir).append(File.separator).append("icon.png").toString();

                // The icon goes to icons/<id>/icon.png; the directory is created first so the copy
                // has a target.
                fileManager.copyFile(srcIcon, destIconFile);
                String srcZip = new StringBuilder().append(downDestPath).append(File.separator).append("data.zip").toString();
                String destDir = AdConfig.getDataDir(projectId);
                fileManager.makeDirectories(destDir);
                // data.zip unpacks into the per-project data directory returned for the new id.
                decompressor.unzip(srcZip, destDir);

                // Each resource archive unpacks into its own type directory under a subfolder
                // named after the new id, e.g. images/<id>, sounds/<id>, fonts/<id>.
                srcZip = new StringBuilder().append(downDestPath).append(File.separator).append("res_image.zip").toString();
                destDir = AdConfig.getImagesDirectoryPath();
                String destImageDir = new StringBuilder().append(destDir).append(File.separator).append(projectId).toString();
                fileManager.makeDirectories(destImageDir);
                decompressor.unzip(srcZip, destImageDir);

                srcZip = new StringBuilder().append(downDestPath).append(File.separator).append("res_sound.zip").toString();
                destDir = AdConfig.getSoundsDirectoryPath();
                String destSoundDir = new StringBuilder().append(destDir).append(File.separator).append(projectId).toString();
                fileManager.makeDirectories(destSoundDir);
                decompressor.unzip(srcZip, destSoundDir);

                srcZip = new StringBuilder().append(downDestPath).append(File.separator).append("res_font.zip").toString();
                destDir = AdConfig.getFontsDirectoryPath();
                String destFontDir = new StringBuilder().append(destDir).append(File.separator).append(projectId).toString();
                fileManager.makeDirectories(destFontDir);
                decompressor.unzip(srcZip, destFontDir);
                // The staging folder is removed only after a full install; on failure it stays
                // until the next import of the same package clears it.
                fileManager.deletePath(downDestPath);
            }
        }

        /**
         * getCanonicalPath resolves ".." segments and symlinks before comparing. Appending the
         * separator to the base keeps a sibling such as "/tmp/ab2" from matching base "/tmp/ab".
         * An IOException counts as outside.
         */
        private boolean isInsideDir(String baseDir, String path) {
            try {
                String base = new File(baseDir).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return target.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The dialog starts indeterminate until the first percentage arrives; because it is
            // not cancelable, the back key and outside touches cannot close it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_progress_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }

        @Override
        public void doWork() {
            downloadProject();
        }

        @Override
        public void reportProgress(long downloaded, long total) {
            // The value is the whole percent, e.g. 512 of 2048 bytes gives 512*100/2048 = 25. The
            // multiply is done in long before the cast, and a total of zero throws
            // ArithmeticException.
            publishProgress(String.valueOf((int) (downloaded * 100 / total)));
        }

        /**
         * Guarded so that both onSuccess and onFailure can call it whether or not the dialog is
         * still showing.
         */
        public final void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Calling showProgress() in the constructor puts up the progress indicator before execute()
     * starts the lookup.
     */
    public class ProjectInfoTask extends ProgressTask {
        public List<Object> projectList;

        public ProjectInfoTask(Context context) {
            super(context);
            showProgress();
        }

        @Override
        public void onSuccess() {
            // Only exactly one match is bound; a null, empty or multi-item list shows the retry
            // toast and closes the activity, just as onFailure does.
            if (projectList != null && projectList.size() == 1) {
                bindProjectInfo((HashMap<String, Object>) projectList.get(0));
                hideProgress();
            } else {
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
                hideProgress();
                finish();
            }
        }

        @Override
        public void onFailure(String errMsg) {
            ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(this.context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
            hideProgress();
            finish();
        }

        @Override
        public void doWork() {
            fetchProjectInfo();
        }

        /**
         * Runs inside doWork(); a null result from fetchProjects is handled by the size check in
         * onSuccess.
         */
        private void fetchProjectInfo() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> searchArgs = new HashMap<>();
            searchArgs.put("url_id", UrlIdEncoder.encode(projectKey));
            projectList = dataSource.fetchProjects(searchArgs);
        }
    }

    /**
     * Builds the expiry line: either the expired text or the valid-days text formatted with
     * validDays, followed by the timestamp in parentheses. Since daysUntilExpiry returns 0 for an
     * unreadable date, such a date is shown as valid with 0 days.
     */
    public final String formatExpireText(int validDays, String expireDts) {
        String formattedDts = new DateFormatter().formatDate(expireDts, "yyyy-MM-dd HH:mm:ss");
        StringBuilder sb;

        if (validDays < 0) {
            sb = new StringBuilder();
            sb.append(StringResolver.getInstance().getString(getApplicationContext(), R.string.import_project_expired));
            sb.append(" (");
            sb.append(formattedDts);
            sb.append(")");
            return sb.toString();
        } else {
            sb = new StringBuilder();
            sb.append(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.import_project_valid_days, validDays));
            sb.append(" (");
            sb.append(formattedDts);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Used for both the success and the failure result. The OK button and dismiss handling come
     * from ImportResultOkListener and ImportResultDismissListener, which both receive this
     * activity.
     */
    public final void showResultDialog(int drawableResId, int titleResId, String message) {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), titleResId));
        dialog.setIcon(drawableResId);
        dialog.setMessage(message);
        dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok), new ImportResultOkListener(this, dialog));
        dialog.setOnDismissListener(new ImportResultDismissListener(this));
        dialog.show();
    }

    /**
     * Storing the map here is what makes a later download possible; the import button shows only
     * while validDays is not negative.
     */
    public final void bindProjectInfo(HashMap<String, Object> projectInfo) {
        this.projectInfo = projectInfo;

        aliasText.setText(MapValueReader.getString(projectInfo, "alias"));
        appNameText.setText(MapValueReader.getString(projectInfo, "app_name"));
        pkgNameText.setText(MapValueReader.getString(projectInfo, "pkg_name"));

        // The same expire_dt value feeds both the day count and the displayed text, so the two
        // stay consistent.
        int validDays = daysUntilExpiry(MapValueReader.getString(projectInfo, "expire_dt"));
        expireText.setText(formatExpireText(validDays, MapValueReader.getString(projectInfo, "expire_dt")));

        if (validDays < 0) {
            importButton.setVisibility(View.GONE);
        } else {
            importButton.setVisibility(View.VISIBLE);
        }
    }

    // Whole days left until expiry; -1 if already expired, 0 if the date cannot be parsed.
    public final int daysUntilExpiry(String expireDts) {
        // Both the expiry and the current time go through the same yyyyMMddHHmmss format, so they
        // are compared at whole-second precision. The division floors, e.g. 36 hours left gives
        // 129600000 / 86400000 = 1, and anything under a day gives 0.
        DateFormatter converter = new DateFormatter();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            String normalizedExpDts = converter.formatDate(expireDts, "yyyyMMddHHmmss");
            long expiryMillis = dateFormat.parse(normalizedExpDts).getTime();
            long nowMillis = dateFormat.parse(converter.formatNow("yyyyMMddHHmmss")).getTime();
            if (expiryMillis <= nowMillis) return -1;
            return (int) ((expiryMillis - nowMillis) / 86400000L);
        } catch (Exception e) {
            return 0;
        }
    }

    // Looks up the project for projectKey, which must already be set.
    public final void loadProjectInfo(String key) {
        // The task is built with the application context, so its toasts do not depend on the
        // activity window.
        new ProjectInfoTask(getApplicationContext()).execute(new Void[0]);
    }

    @Override
    public void finish() {
        // When no other activity lies beneath this one in its task, MainActivity is started first
        // so that closing the import screen returns there instead of leaving the app.
        if (isTaskRoot()) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            Intent nextIntent = new Intent(getApplicationContext(), MainActivity.class);
            stackBuilder.addNextIntent(nextIntent);
            stackBuilder.startActivities();
        }
        super.finish();
    }

    public final void runDownloadTask() {
        new ProjectDownloadTask(this).execute(new Void[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_project);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The layout's own title view is hidden; the action bar title set below is shown instead.
        findViewById(R.id.toolbar_title).setVisibility(View.GONE);

        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.import_project_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new ImportNavigationListener(this));

        aliasLabel = findViewById(R.id.tv_alias);
        aliasLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.import_project_label_alias));

        appNameLabel = findViewById(R.id.tv_app_name);
        appNameLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.import_project_label_app_name));

        pkgNameLabel = findViewById(R.id.tv_pkg_name);
        pkgNameLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.import_project_label_package));

        expireLabel = findViewById(R.id.tv_expire);
        expireLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.import_project_label_expire));

        // These value views stay empty until bindProjectInfo fills them from the server result.
        aliasText = findViewById(R.id.value_alias);
        appNameText = findViewById(R.id.value_app_name);
        pkgNameText = findViewById(R.id.value_pkg_name);
        expireText = findViewById(R.id.value_expire);

        importButton = findViewById(R.id.btn_import);
        importButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_import));
        importButton.setOnClickListener(new ImportClickListener(this));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate has found every view, so the listeners can act on the resolved
        // link. Both listeners are tied to this activity as their lifecycle owner.
        DynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new DynamicLinkSuccessListener(this))
                .addOnFailureListener(this, new DynamicLinkFailureListener(this));
    }
}
