/*
 * Lets the signed-in user choose one of their saved projects and enter a video link, then uploads
 * that project's files and applies it to the competition whose id came in with the launching
 * intent. onCreate builds the views and the list, and onPostCreate fills list_sketch from
 * ProjectDataStore; the adapter reads and edits those same maps. submitCompetition checks both
 * inputs, then starts SubmitTask with the chosen project's sc_id. The task's doWork uploads six
 * items in a fixed order, stops at the first failed upload, and applies to the competition only
 * after all six succeed. onSuccess or onFailure then closes the dialog and reports the outcome.
 */
package com.lanvalio.sketch.competition;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import a.a.a.ZipUtil;
import a.a.a.FileUploader;
import a.a.a.CompetitionProjectClickListener;
import a.a.a.LoginSession;
import a.a.a.CompetitionNavigationListener;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import a.a.a.ProgressUpdateRunnable;
import a.a.a.ProjectDataStore;
import a.a.a.ServerApi;
import a.a.a.SubmitClickListener;
import app.common.util.MapValueReader;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.UploadFileBean;
import com.lanvalio.sketch.lib.base.BaseSessionAppCompatActivity;
import com.lanvalio.sketch.lib.ui.CircleImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.common.net.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CompetitionSubmitActivity extends BaseSessionAppCompatActivity {

    public Toolbar _toolbar;
    public EditText _et_youtube;
    public Button _btn_submit;

    /**
     * Comes from the "competition_id" intent extra, or -1 if it is absent, and is kept across
     * recreation through onSaveInstanceState; every upload and the application request send it.
     */
    public int competitionId;

    public RecyclerView _rv_sketch;

    /**
     * Project maps read by key (sc_id, names, version fields, "selected"); the adapter reads this
     * field directly, so replacing the list needs only a notify.
     */
    public ArrayList<HashMap<String, Object>> list_sketch;

    public SubmitAdapter adapter;

    /**
     * Required by the base activity; this screen ignores action errors and permission results.
     */
    @Override
    public void onAction(int errorCode, String errorMessage) {

    }

    @Override
    public void onPermissionGranted(int requestId) {

    }

    @Override
    public void openAppSettings(int requestCode) {

    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onPermissionDeniedForGood() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.competition_submit_activity);

        _toolbar = findViewById(R.id._toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.top_layout).setVisibility(View.GONE);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(this,R.string.competition_title_apply_this_contest));

        _toolbar.setNavigationOnClickListener(new CompetitionNavigationListener(this));

        // The intent is read only on first creation; after recreation the bundle written in
        // onSaveInstanceState is used, so the id survives configuration changes.
        if (savedInstanceState == null) {
            competitionId = getIntent().getIntExtra("competition_id", -1);
        } else {
            competitionId = savedInstanceState.getInt("competition_id");
        }

        _et_youtube = findViewById(R.id.et_youtube);
        // The hint shows the expected link form, and the private IME option asks the keyboard for
        // English input.
        _et_youtube.setHint("https://youtu.be/");
        _et_youtube.setPrivateImeOptions("defaultInputmode=english;");
        _btn_submit = findViewById(R.id.btn_submit);

        ((TextView)findViewById(R.id.tv_desc_0)).setText(StringResolver.getInstance().getString(this,R.string.competition_apply_description_here));
        ((TextView)findViewById(R.id.tv_desc_1)).setText(StringResolver.getInstance().getString(this,R.string.competition_apply_description_about_youtube));
        ((TextView)findViewById(R.id.tv_desc_2)).setText(StringResolver.getInstance().getString(this,R.string.competition_apply_description_of_project));
        ((TextView)findViewById(R.id.btn_submit)).setText(StringResolver.getInstance().getString(this,R.string.common_word_apply));

        _rv_sketch = findViewById(R.id._rv_sketch);

        _rv_sketch.setHasFixedSize(true);

        // specify RecyclerView Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        _rv_sketch.setLayoutManager(layoutManager);

        // specify RecyclerView Adatper
        adapter = new SubmitAdapter();
        _rv_sketch.setAdapter(adapter);

        // specify RecyclerView animator
        _rv_sketch.setItemAnimator(new DefaultItemAnimator());

        // The click listener is built with this activity.
        _btn_submit.setOnClickListener(new SubmitClickListener(CompetitionSubmitActivity.this));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("competition_id", competitionId);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so the adapter is already attached when the list is filled and the
        // notify makes the rows bind.
        loadSketches();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tracker is inherited from the base class; a screen-view hit is sent on every resume,
        // named by this class's simple name.
        tracker.setScreenName(CompetitionSubmitActivity.class.getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Replaces the list reference instead of changing it in place; because the adapter reads
     * list_sketch on each call, notifyDataSetChanged is enough to redraw.
     */
    public final void loadSketches() {
        list_sketch = ProjectDataStore.getProjects();

        _rv_sketch.getAdapter().notifyDataSetChanged();
    }

    public final void submitCompetition() {
        // Only emptiness after trimming is checked, not the link's format; for example "   " trims
        // to "" and is rejected. Each failed check shows a toast and returns before any task
        // starts.
        if (_et_youtube.getText().toString().trim().isEmpty()) {
            ToastUtil.makeText(getApplicationContext(), R.string.competition_apply_error_youtube_url_invalid, Toast.LENGTH_LONG).show();
            _et_youtube.requestFocus();
            return;
        }
        // A selectedIndex of -1 means no project is chosen.
        if (adapter.selectedIndex < 0) {
            ToastUtil.makeText(getApplicationContext(), R.string.competition_apply_error_need_to_select_project, Toast.LENGTH_LONG).show();
            return;
        }
        (new SubmitTask(CompetitionSubmitActivity.this, MapValueReader.getString(list_sketch.get(adapter.selectedIndex), "sc_id"))).execute();
    }

    /**
     * Acts as the background task and also as the uploader's progress callback; result is written
     * in doWork and read in onSuccess.
     */
    public class SubmitTask extends ProgressTask implements ProgressCallback {

        public String projectId;
        public String result;
        public ProgressDialog progressDialog = null;

        public SubmitTask(Context context, String projectId) {
            super(context);
            result = null;

            // Registers the task with the activity.
            CompetitionSubmitActivity.this.addTask(this);
            this.projectId = projectId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The dialog starts indeterminate and cannot be cancelled, so the user stays on the
            // screen during uploads; the first progress update switches it to a 0–100 bar.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_complete_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        /**
         * values[0] is the percent string made in reportProgress, for example "42" sets the bar to
         * 42 of 100.
         */
        public void updateProgress(String... values) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Guards against a dialog that was never created or is already closed.
         */
        public final void dismissProgress() {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        public void onSuccess() {
            dismissProgress();

            if ("success".equals(result)) {
                ToastUtil.makeText(getApplicationContext(), R.string.competition_apply_message_complete_applying, Toast.LENGTH_SHORT).show();

                setResult(Activity.RESULT_OK);
                finish();
            } else {
                ToastUtil.makeText(getApplicationContext(), R.string.common_message_complete_request, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(String result) {
            dismissProgress();

            ToastUtil.makeText(getApplicationContext(), R.string.common_message_complete_request, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void reportProgress(long progress, long size) {
            // The percent is computed in long arithmetic before the int cast, so large sizes don't
            // overflow; for example 512 of 2048 bytes gives 51200 / 2048 = 25, sent as "25".
            publishProgress(new String[]{String.valueOf((int) ((progress * 100) / size))});
        }

        @Override
        public void doWork() {
            FileUtil fileUtil = new FileUtil();
            ZipUtil zipUtil = new ZipUtil();
            HashMap<String, Object> param = new HashMap<>();

            // The same parameter map goes with each of the six uploads.
            param.put("login_id", loginSession.getLoginId());
            param.put("session_id", loginSession.getSessionId());
            param.put("competition_id", competitionId);

            String path;
            byte[] bytesToUpload;

            ArrayList<UploadFileBean> uploadList = new ArrayList<>();

            // The order here is the upload order: the project file, the icon, then four
            // directories that are zipped; it also gives each item's 1-based number for the
            // progress runnable.
            uploadList.add(new UploadFileBean(MediaType.PLAIN_TEXT_UTF_8, "project", AdConfig.getProjectDir(projectId) + File.separator + "project"));
            uploadList.add(new UploadFileBean(MediaType.PNG, "icon.png", AdConfig.getIconsDir() + File.separator + projectId + File.separator + "icon.png"));
            uploadList.add(new UploadFileBean(MediaType.ZIP, "data.zip", AdConfig.getDataDir(projectId)));
            uploadList.add(new UploadFileBean(MediaType.ZIP, "res_image.zip", AdConfig.getImagesDirectoryPath() + File.separator + projectId));
            uploadList.add(new UploadFileBean(MediaType.ZIP, "res_sound.zip", AdConfig.getSoundsDirectoryPath() + File.separator + projectId));
            uploadList.add(new UploadFileBean(MediaType.ZIP, "res_font.zip", AdConfig.getFontsDirectoryPath() + File.separator + projectId));

            for (int i=0; i < uploadList.size(); ++i) {
                final UploadFileBean fileToUpload = uploadList.get(i);
                final int fileNumber = i + 1;

                // Before each item is read, a runnable built from the task, the file number and
                // the list is posted to the UI thread.
                runOnUiThread(new ProgressUpdateRunnable(SubmitTask.this, fileNumber, uploadList));
                path = fileToUpload.path;

                // The type is compared as a string with MediaType.toString(): text and PNG entries
                // are read as raw bytes, ZIP entries compress the directory at path, and any other
                // type gives null.
                if (fileToUpload.contentType.equals(MediaType.PLAIN_TEXT_UTF_8.toString())) {
                    bytesToUpload = fileUtil.readBytes(path);
                } else if (fileToUpload.contentType.equals(MediaType.ZIP.toString())) {
                    bytesToUpload = zipUtil.zipToBytes(path);
                } else if (fileToUpload.contentType.equals(MediaType.PNG.toString())) {
                    bytesToUpload = fileUtil.readBytes(path);
                } else bytesToUpload = null;

                // A null buffer is replaced by an empty array, so the item is still uploaded, with
                // zero bytes.
                if (bytesToUpload == null) bytesToUpload = new byte[0];

                // This task is the uploader's callback, which feeds reportProgress.
                FileUploader fileUploader = new FileUploader(this);
                result = fileUploader.upload(param, fileToUpload, bytesToUpload);
                // A failed upload ends the task, so the application below can't hide it.
                if (!"success".equals(result)) {
                    return;
                }
            }

            // Reached only when all six uploads returned "success".
            ServerApi serverApi = new ServerApi();

            HashMap<String, Object> params_competition_apply = new HashMap<>();

            params_competition_apply.put("login_id", loginSession.getLoginId());
            params_competition_apply.put("session_id", loginSession.getSessionId());
            params_competition_apply.put("competition_id", competitionId);
            // Sends the link trimmed the same way it was checked in submitCompetition.
            params_competition_apply.put("youtube_url", _et_youtube.getText().toString().trim());

            result = serverApi.applyCompetition(params_competition_apply);

            // On success the user info is fetched with the same parameters and stored in the
            // session; result stays "success", so onSuccess closes the screen.
            if ("success".equals(result)) {
                HashMap<String, Object> responseResult = serverApi.requestUserInfo(params_competition_apply);

                loginSession.setUserInfo(responseResult);
            }
        }

    }

    public class SubmitAdapter extends RecyclerView.Adapter<SubmitAdapter.SubmitViewHolder> {

        /**
         * -1 means nothing is selected; submitCompetition reads this index to pick the project.
         */
        public int selectedIndex = -1;

        public class SubmitViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout _ll_root;
            public ImageView _iv_selected;
            public TextView _tv_ws_name;
            public CircleImageView _iv_icon;
            public TextView _tv_my_app_name;
            public TextView _tv_pkg_name;
            public TextView _tv_sc_ver;

            public SubmitViewHolder(View v) {
                super(v);

                _ll_root = v.findViewById(R.id._ll_root);
                _tv_ws_name = v.findViewById(R.id._tv_ws_name);
                _iv_icon = v.findViewById(R.id._iv_icon);
                _tv_my_app_name = v.findViewById(R.id._tv_my_app_name);
                _tv_pkg_name = v.findViewById(R.id._tv_pkg_name);
                _tv_sc_ver = v.findViewById(R.id._tv_sc_ver);
                _iv_selected = v.findViewById(R.id._iv_selected);

                // Each row's root view gets a click listener built from this holder and its
                // adapter.
                _ll_root.setOnClickListener(new CompetitionProjectClickListener(SubmitViewHolder.this, SubmitAdapter.this));
            }

            /**
             * Clears "selected" on every map, sets it on the given position, then redraws all
             * rows, so one row shows the check mark; an empty list returns early. selectedIndex is
             * not changed here.
             */
            public final void select(int position) {
                if (list_sketch.size() <= 0) return;

                for (HashMap<String, Object> map : list_sketch) {
                    map.put("selected", false);
                }

                list_sketch.get(position).put("selected", true);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public SubmitViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            return new SubmitViewHolder(layoutInflater.inflate(R.layout.competition_sketch_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(SubmitViewHolder holder, int position) {
            CircleImageView _iv_icon;
            Uri icon_uri;
            // The default icon is set first, so a recycled row doesn't keep the previous project's
            // custom icon.
            HashMap<String, Object> item = list_sketch.get(position);

            String sc_id = MapValueReader.getString(item, "sc_id");

            _iv_icon = holder._iv_icon;
            _iv_icon.setImageResource(R.mipmap.ic_default_app_icon);

            // A missing version code is filled with "1" and name "1.0" and saved, so later loads
            // already have them.
            if (MapValueReader.getString(item, "sc_ver_code").isEmpty()) {
                item.put("sc_ver_code", "1");
                item.put("sc_ver_name", "1.0");

                ProjectDataStore.saveProject(sc_id, item);
            }
            // A missing or non-positive value is replaced with 61 and saved back to the store.
            if (MapValueReader.getInt(item, "sketchware_ver") <= 0) {
                item.put("sketchware_ver", 61);

                ProjectDataStore.saveProject(sc_id, item);
            }
            // Uses the same icons-dir/sc_id/icon.png path as the upload; on Android 7.0 and later
            // the URI comes from FileProvider with the package name plus ".provider" as authority,
            // and earlier versions use a plain file URI.
            if (MapValueReader.getBoolean(item, "custom_icon")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    icon_uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(AdConfig.getIconsDir() + File.separator + sc_id, "icon.png"));
                } else icon_uri = Uri.fromFile(new File(AdConfig.getIconsDir() + File.separator + sc_id, "icon.png"));
                _iv_icon.setImageURI(icon_uri);
            }

            holder._tv_my_app_name.setText(MapValueReader.getString(item, "my_app_name"));
            holder._tv_ws_name.setText(MapValueReader.getString(item, "my_ws_name"));
            holder._tv_pkg_name.setText(MapValueReader.getString(item, "my_sc_pkg_name"));

            // Shows the version name followed by the code in parentheses, for example "1.0(1)".
            String version = String.format("%s(%s)", MapValueReader.getString(item, "sc_ver_name"), MapValueReader.getString(item, "sc_ver_code"));
            holder._tv_sc_ver.setText(version);

            // The check mark follows the map's "selected" flag, which select sets.
            if (MapValueReader.getBoolean(item, "selected")) {
                holder._iv_selected.setVisibility(View.VISIBLE);
            } else {
                holder._iv_selected.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return list_sketch.size();
        }

    }
}
