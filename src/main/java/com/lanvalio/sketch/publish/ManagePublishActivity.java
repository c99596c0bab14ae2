/*
 * Shows the apps the signed-in user has published, fetched from the server in the background. From
 * the list, the user can open the matching local project in the publish screen or download a
 * published app back as a new local project. onCreate builds the views and calls refreshList,
 * which starts PublishListLoader only when a network is available; on success the loader replaces
 * publishList, redraws PublishAdapter and reveals the floating button. PublishImportTask downloads
 * six files for one package into a temp folder, then unpacks them into folders keyed by a freshly
 * generated sc_id. Request codes 700 and 701 belong to the account settings and publish screens;
 * 505 reopens the selected entry.
 */
package com.lanvalio.sketch.publish;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import a.a.a.ZipUtil;
import a.a.a.JsonMapParser;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import a.a.a.ProjectDataStore;
import a.a.a.PublishCardClickListener;
import a.a.a.PublishImportClickListener;
import a.a.a.PublishDialogDismissListener;
import a.a.a.PublishDialogOkClickListener;
import a.a.a.PublishEditClickListener;
import a.a.a.PublishFabClickListener;
import a.a.a.PublishListScrollListener;
import a.a.a.PublishRefreshListener;
import a.a.a.ServerApi;
import a.a.a.ToolbarNavigationClickListener;
import a.a.a.PublishImportCancelListener;
import a.a.a.PublishImportProgressRunnable;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.lanvalio.sketch.publish.account.PublishAccountSettingActivity;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own click listener, but onClick only reacts to the offline view's reload button.
 */
public class ManagePublishActivity extends BaseAppCompatActivity implements View.OnClickListener {

    public Toolbar toolbar;
    public TextView headerText;
    public SwipeRefreshLayout swipeRefresh;
    public FloatingActionButton fab;
    public LinearLayout emptyLayout;
    public View offlineView;
    public View loadingView;
    public RecyclerView recyclerView;
    /**
     * Holds one HashMap<String, Object> per published app, cast back in openPublish and
     * onBindViewHolder; a successful load swaps in a new list rather than changing this one.
     */
    public List<Object> publishList;

    /**
     * A value of -1 means no entry; openPublish treats any negative value as a request to open the
     * publish screen without an sc_id.
     */
    public int selectedPosition = -1;

    
    /**
     * The title comes from a resource id and the message is a ready string; the OK button and the
     * dismissal are handed to listener objects built from this activity.
     */
    public final void showDialog(int iconRes, int titleRes, String message) {
        AppDialog dialog = new AppDialog(this);
        String title = StringResolver.getInstance().getString(getApplicationContext(), titleRes);
        dialog.setTitle(title);
        dialog.setIcon(iconRes);
        dialog.setMessage(message);
        String ok = StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_ok);
        dialog.setPositiveButton(ok, new PublishDialogOkClickListener(this, dialog));

        dialog.setOnDismissListener(new PublishDialogDismissListener(this));
        dialog.show();
    }
    

    public final void openStorePage(String pkgName) {
        String url = new StringBuilder().append("market://details?id=").append(pkgName).toString();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * A null scId leaves out the "sc_id" extra. Request code 701 means an OK return reloads the
     * list in onActivityResult.
     */
    public void openPublishActivity(String scId) {
        Intent intent = new Intent(getApplicationContext(), PublishActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (scId != null) {
            intent.putExtra("sc_id", scId);
        }
        startActivityForResult(intent, 701);
    }

    /**
     * Takes the entry's package_name and looks for a local project with that package in
     * ProjectDataStore. With no match, an error dialog is shown and nothing opens; with a match,
     * its sc_id is passed on. For example, position 2 uses the third entry of publishList, and -1
     * opens a blank publish screen.
     */
    public void openPublish(int position) {
        if (position >= 0) {
            HashMap<String, Object> publishItem = (HashMap<String, Object>) publishList.get(position);
            String packageName = MapValueReader.getString(publishItem, "package_name");
            HashMap<String, Object> projectData = ProjectDataStore.getProjectByPackage(packageName);

            if (projectData == null) {
                int dialogIcon = R.drawable.ic_dialog_error;
                int dialogTitle = R.string.manage_publish_no_project_title;
                String message = StringResolver.getInstance().getString(getApplicationContext(), R.string.manage_publish_no_project);
                showDialog(dialogIcon, dialogTitle, message);
                return;
            }

            String scId = MapValueReader.getString(projectData, "sc_id");
            openPublishActivity(scId);
        } else {
            openPublishActivity(null);
        }
    }

    /**
     * Stops the swipe spinner first, because the loader shows its own loading view. When offline,
     * no loader starts and the current list stays behind the offline view until reload is pressed.
     */
    public final void refreshList() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        PublishListLoader task;
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            task = new PublishListLoader(getApplicationContext());
            task.execute(new Void[0]);
        } else {
            offlineView.setVisibility(View.VISIBLE);
        }
    }

    public final void openAccountSettings() {
        Intent intent = new Intent(getApplicationContext(), PublishAccountSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("isNewSetting", false);
        startActivityForResult(intent, 700);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 505 retries openPublish for selectedPosition, 700 is the account settings screen and 701
        // is the publish screen; any other code is ignored.
        switch (requestCode) {
            case 505:
                if (resultCode == RESULT_OK) {
                    openPublish(selectedPosition);
                }
                break;
            case 700:
                if (resultCode == RESULT_OK) {
                    // After account settings returns OK, the activity closes if no
                    // service_account.json exists in the publish directory.
                    String filePath = AdConfig.getPublishDirectoryPath() + File.separator + "service_account.json";
                    File file = new File(filePath);
                    if (!file.exists()) {
                        finish();
                    }
                }
                break;
            case 701:
                if (resultCode == RESULT_OK) {
                    refreshList();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the result as OK on every back press, so the caller always sees RESULT_OK when
        // this screen is left that way.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reload:
                refreshList();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish only schedules the close, so the setup below still runs before the activity goes
        // away.
        if (!loginSession.isLoggedIn()) {
            finish();
        }

        publishList = new ArrayList<>();
        setContentView(R.layout.activity_manage_publish);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The layout's own title view is hidden because the action bar title set below is used
        // instead.
        findViewById(R.id.toolbar_title).setVisibility(View.GONE);

        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.manage_publish_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new ToolbarNavigationClickListener(this));

        // headerText is the empty-state text, shown inside emptyLayout when the list has no
        // entries.
        headerText = (TextView) findViewById(R.id.tv_empty_view);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);

        headerText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.manage_publish_header));

        offlineView = findViewById(R.id.layout_offline);
        TextView offlineText = (TextView) findViewById(R.id.txt_title);
        offlineText.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_no_network));

        Button reloadButton = (Button) findViewById(R.id.btn_reload);
        reloadButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_no_network_retry));
        reloadButton.setOnClickListener(this);

        loadingView = findViewById(R.id.layout_loading);

        recyclerView = (RecyclerView) findViewById(R.id.rv_published_apps);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads the publishList field each time it binds, so replacing the field and
        // calling notifyDataSetChanged is enough to redraw.
        recyclerView.setAdapter(new PublishAdapter());
        recyclerView.addOnScrollListener(new PublishListScrollListener(this));

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.light_blue);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_background);
        swipeRefresh.setOnRefreshListener(new PublishRefreshListener(this));

        fab = (FloatingActionButton) findViewById(R.id.fab_design_save);
        // The button stays hidden until the first successful load gives it a click listener.
        fab.hide();

        refreshList();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_publish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The menu item is handled here, and super still runs for every item, including home.
        if (itemId == R.id.action_account_settings) {
            openAccountSettings();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistableState) {
        super.onPostCreate(savedInstanceState, persistableState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!loginSession.isLoggedIn()) {
            finish();
        }

        // The screen name is the simple class name, "ManagePublishActivity".
        super.tracker.setScreenName(ManagePublishActivity.class.getSimpleName().toString());
        super.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Created from refreshList on the UI thread, so its constructor may change views; the request
     * itself runs in doWork, and onSuccess or onFailure then updates the screen.
     */
    public class PublishListLoader extends ProgressTask {
        public List<Object> result;

        public PublishListLoader(Context context) {
            super(context);
            addTask(this);
            // The loading view stays up and the empty state stays hidden until onSuccess or
            // onFailure runs.
            loadingView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        @Override
        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            // The list is replaced wholesale in onSuccess, on the UI thread. A null answer becomes
            // an empty list, so getItemCount and onSuccess can always call size().
            result = dataSource.requestPublishList(params);
            if (result == null) {
                result = new ArrayList();
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            // The old list stays in place, and the offline view is left as it was.
            loadingView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess() {
            offlineView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            publishList = result;
            recyclerView.getAdapter().notifyDataSetChanged();
            if (publishList.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }

            // A new listener is attached on every successful load, replacing the previous one.
            fab.setOnClickListener(new PublishFabClickListener(this));
            fab.show();
        }
    }

    /**
     * Binds each publishList entry to an item_manage_publish card, reading the list field afresh
     * on every call.
     */
    public class PublishAdapter extends RecyclerView.Adapter<PublishAdapter.PublishViewHolder> {

        public class PublishViewHolder extends RecyclerView.ViewHolder {

            public CardView cardView;
            public ImageView iconView;
            public TextView appNameText;
            public TextView packageNameText;
            public TextView versionText;
            public TextView updateDateText;
            public TextView editLabel;
            public TextView importLabel;
            public LinearLayout editLayout;
            public LinearLayout importLayout;

            /**
             * Listeners are attached once per holder, when it is created, so rebinding a holder to
             * another position doesn't attach them again.
             */
            public PublishViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.cv_published_app);
                iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
                appNameText = (TextView) itemView.findViewById(R.id.tv_app_title);
                packageNameText = (TextView) itemView.findViewById(R.id.tv_package_name);
                versionText = (TextView) itemView.findViewById(R.id.tv_version);
                updateDateText = (TextView) itemView.findViewById(R.id.tv_date_created);
                editLabel = (TextView) itemView.findViewById(R.id.tv_edit);
                importLabel = (TextView) itemView.findViewById(R.id.tv_delete);
                editLayout = (LinearLayout) itemView.findViewById(R.id.layout_edit);
                importLayout = (LinearLayout) itemView.findViewById(R.id.layout_delete);

                editLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.manage_publish_edit));
                importLabel.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.manage_publish_delete));

                cardView.setOnClickListener(new PublishCardClickListener(this, PublishAdapter.this));
                editLayout.setOnClickListener(new PublishEditClickListener(this, PublishAdapter.this));
                importLayout.setOnClickListener(new PublishImportClickListener(this, PublishAdapter.this));
            }
        }

        public int getItemCount() {
            return publishList.size();
        }

        @Override
        public PublishViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage_publish, parent, false);
            return new PublishViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PublishViewHolder holder, int position) {
            // For example, ver_name "1.2" and ver_code 5 are shown as "1.2(5)".
            HashMap<String, Object> item = (HashMap<String, Object>) publishList.get(position);

            holder.appNameText.setText(MapValueReader.getString(item, "app_name"));
            holder.packageNameText.setText(MapValueReader.getString(item, "package_name"));

            StringBuilder versionBuilder = new StringBuilder();
            versionBuilder.append(MapValueReader.getString(item, "ver_name"));
            versionBuilder.append("(");
            versionBuilder.append(MapValueReader.getInt(item, "ver_code"));
            versionBuilder.append(")");
            String version = versionBuilder.toString();
            holder.versionText.setText(version);

            holder.updateDateText.setText(MapValueReader.getString(item, "update_dt"));

            // The folder is bucketed by the last decimal digit of the id: publish_id 1234 gives
            // baseUrl + "project/images/4/1234/icon.png".
            int publishId = MapValueReader.getInt(item, "publish_id");
            StringBuilder iconUrlBuilder = new StringBuilder();
            iconUrlBuilder.append(ServerApi.baseUrl() + "project/images/");
            iconUrlBuilder.append(publishId % 10);
            iconUrlBuilder.append("/");
            iconUrlBuilder.append(publishId);
            iconUrlBuilder.append("/icon.png");
            String iconUrl = iconUrlBuilder.toString();

            // When the icon fails to load, Glide shows ic_default_app instead.
            Glide.with(getApplicationContext()).load(iconUrl).error(R.drawable.ic_default_app).into(holder.iconView);
        }
    }

    /**
     * Downloads one published app and rebuilds it as a local project. It also acts as the
     * ProgressCallback handed to each FileDownloader, so byte counts reach reportProgress.
     */
    public class PublishImportTask extends ProgressTask implements ProgressCallback {

        public boolean success;
        public FileUtil fileHelper = new FileUtil();
        public HashMap<String, Object> appInfo;
        public ProgressDialog progressDialog;

        /**
         * appInfo is one publishList entry; its package_name drives the download and its app_name
         * fills the success message.
         */
        public PublishImportTask(Context context, HashMap<String, Object> appInfo) {
            super(context);
            addTask(this);
            this.appInfo = appInfo;
        }

        @Override
        public void doWork() {
            // One params map is reused for all downloads; only "file_name" changes from file to
            // file.
            HashMap<String, Object> params = new HashMap<>();
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            params.put("package_name", MapValueReader.getString(appInfo, "package_name"));

            // For example, package "com.example.app" gives temp path + "/com.example.app/".
            StringBuilder srcDirBuilder = new StringBuilder();
            srcDirBuilder.append(AdConfig.getTempPath());
            srcDirBuilder.append(File.separator);
            srcDirBuilder.append(MapValueReader.getString(appInfo, "package_name"));
            srcDirBuilder.append(File.separator);
            String srcDir = srcDirBuilder.toString();

            // The folder's canonical path must lie strictly inside the temp folder. A package_name
            // such as "../x" resolves outside it and ends the import with success false before
            // anything is deleted.
            if (!isInsideDir(AdConfig.getTempPath(), srcDir)) {
                success = false;
                return;
            }

            // Leftovers from an earlier import of the same package are removed, and the folder is
            // recreated empty.
            fileHelper.deletePath(srcDir);
            fileHelper.makeDirectories(srcDir);

            // Six files are fetched in this order, so the first progress report is index 0 of 6.
            List<String> fileNames = new ArrayList();
            fileNames.add("project");
            fileNames.add("icon.png");
            fileNames.add("data.zip");
            fileNames.add("res_image.zip");
            fileNames.add("res_sound.zip");
            fileNames.add("res_font.zip");

            int fileCount = fileNames.size();
            for (int i = 0; i < fileNames.size(); i++) {
                String fileName = fileNames.get(i);
                // Passes index i and the total of 6 to the UI thread before each download starts.
                runOnUiThread(new PublishImportProgressRunnable(this, i, fileCount));

                params.put("file_name", fileName);
                FileDownloader fileDownloader = new FileDownloader(this);
                StringBuilder filePathBuilder = new StringBuilder();
                filePathBuilder.append(srcDir);
                filePathBuilder.append(File.separator);
                filePathBuilder.append(fileName);
                String destPath = filePathBuilder.toString();

                success = fileDownloader.download(params, destPath);
                // A failed file ends the download, so a later file's success can't hide it.
                if (!success) {
                    break;
                }
            }

            // Unpacking runs only when every download in the loop succeeded.
            if (success) {
                ZipUtil zipUtil = new ZipUtil();
                // Every destination folder below is keyed by this newly generated sc_id, even when
                // a local project with the same package already exists.
                String scId = ProjectDataStore.generateScId();

                String projectDestDir = AdConfig.getProjectDir(scId);
                fileHelper.makeDirectories(projectDestDir);

                StringBuilder projectSrcBuilder = new StringBuilder();
                projectSrcBuilder.append(srcDir);
                projectSrcBuilder.append(File.separator);
                projectSrcBuilder.append("project");
                String projectSrcFile = projectSrcBuilder.toString();

                StringBuilder projectDestBuilder = new StringBuilder();
                projectDestBuilder.append(projectDestDir);
                projectDestBuilder.append(File.separator);
                projectDestBuilder.append("project");
                String projectDestFile = projectDestBuilder.toString();

                // Any project file already at the destination is removed before the downloaded one
                // is read and saved.
                fileHelper.deletePath(projectDestFile);
                byte[] rawBytes = fileHelper.readBytes(projectSrcFile);
                String jsonText = fileHelper.toText(rawBytes);
                HashMap<String, Object> projectMap = JsonMapParser.parse(jsonText);

                // proj_type 1 is set only when no local project uses the downloaded
                // my_sc_pkg_name; otherwise the value from the file is kept. sc_id is always
                // replaced with the new id, so the stored project points at the folders created
                // here.
                String pkgName = MapValueReader.getString(projectMap, "my_sc_pkg_name");
                HashMap<String, Object> existing = ProjectDataStore.getProjectByPackage(pkgName);
                if (existing == null) {
                    projectMap.put("proj_type", 1);
                }
                projectMap.put("sc_id", scId);
                // The project record is saved before the icon and resources are copied.
                ProjectDataStore.saveProject(scId, projectMap);

                StringBuilder iconSrcBuilder = new StringBuilder();
                iconSrcBuilder.append(srcDir);
                iconSrcBuilder.append(File.separator);
                iconSrcBuilder.append("icon.png");
                String iconSrcFile = iconSrcBuilder.toString();

                StringBuilder iconDirBuilder = new StringBuilder();
                iconDirBuilder.append(AdConfig.getIconsDir());
                iconDirBuilder.append(File.separator);
                iconDirBuilder.append(scId);
                String iconDestDir = iconDirBuilder.toString();
                fileHelper.makeDirectories(iconDestDir);

                StringBuilder iconDestBuilder = new StringBuilder();
                iconDestBuilder.append(iconDestDir);
                iconDestBuilder.append(File.separator);
                iconDestBuilder.append("icon.png");
                String iconDestFile = iconDestBuilder.toString();
                // The icon is copied as a file, unlike the four zips, which are unpacked.
                fileHelper.copyFile(iconSrcFile, iconDestFile);

                StringBuilder dataSrcBuilder = new StringBuilder();
                dataSrcBuilder.append(srcDir);
                dataSrcBuilder.append(File.separator);
                dataSrcBuilder.append("data.zip");
                String dataSrcFile = dataSrcBuilder.toString();

                // Data goes to getDataDir(scId). Images, sounds and fonts each go to their base
                // folder + "/" + scId, and each folder is created before its zip is unpacked into
                // it.
                String dataDestDir = AdConfig.getDataDir(scId);
                fileHelper.makeDirectories(dataDestDir);
                zipUtil.unzip(dataSrcFile, dataDestDir);

                StringBuilder imageSrcBuilder = new StringBuilder();
                imageSrcBuilder.append(srcDir);
                imageSrcBuilder.append(File.separator);
                imageSrcBuilder.append("res_image.zip");
                String imageSrcFile = imageSrcBuilder.toString();

                StringBuilder imageDirBuilder = new StringBuilder();
                imageDirBuilder.append(AdConfig.getImagesDirectoryPath());
                imageDirBuilder.append(File.separator);
                imageDirBuilder.append(scId);
                String imageDestDir = imageDirBuilder.toString();
                fileHelper.makeDirectories(imageDestDir);
                zipUtil.unzip(imageSrcFile, imageDestDir);

                StringBuilder soundSrcBuilder = new StringBuilder();
                soundSrcBuilder.append(srcDir);
                soundSrcBuilder.append(File.separator);
                soundSrcBuilder.append("res_sound.zip");
                String soundSrcFile = soundSrcBuilder.toString();

                StringBuilder soundDirBuilder = new StringBuilder();
                soundDirBuilder.append(AdConfig.getSoundsDirectoryPath());
                soundDirBuilder.append(File.separator);
                soundDirBuilder.append(scId);
                String soundDestDir = soundDirBuilder.toString();
                fileHelper.makeDirectories(soundDestDir);
                zipUtil.unzip(soundSrcFile, soundDestDir);

                StringBuilder fontSrcBuilder = new StringBuilder();
                fontSrcBuilder.append(srcDir);
                fontSrcBuilder.append(File.separator);
                fontSrcBuilder.append("res_font.zip");
                String fontSrcFile = fontSrcBuilder.toString();

                StringBuilder fontDirBuilder = new StringBuilder();
                fontDirBuilder.append(AdConfig.getFontsDirectoryPath());
                fontDirBuilder.append(File.separator);
                fontDirBuilder.append(scId);
                String fontDestDir = fontDirBuilder.toString();
                fileHelper.makeDirectories(fontDestDir);
                zipUtil.unzip(fontSrcFile, fontDestDir);

                // srcDir is passed to deletePath again once everything has been copied out of it.
                fileHelper.deletePath(srcDir);
            }
        }

        /**
         * Canonical paths resolve ".." and links before comparing. Adding a trailing separator to
         * the base keeps "/x/temp2/a" from matching base "/x/temp", and the length check rejects
         * the base itself. For example, base "/x/temp" and path "/x/temp/com.a/" give true. An
         * IOException counts as outside.
         */
        private boolean isInsideDir(String baseDir, String path) {
            try {
                String base = new File(baseDir).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return target.startsWith(prefix) && target.length() > prefix.length();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void reportProgress(long downloaded, long total) {
            // The multiplication happens in long before the division, and integer division floors,
            // so 512 of 2048 bytes gives 25. The result is sent as a string to onProgressUpdate.
            int percent = (int) ((downloaded * 100) / total);
            publishProgress(new String[]{String.valueOf(percent)});
        }

        /**
         * Guarded so both onSuccess and onFailure can call it, whether or not the dialog is still
         * showing.
         */
        public final void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            // The dialog starts indeterminate and switches to a 0-100 bar at the first progress
            // update.
            super.onPreExecute();
            // The dialog is created before doWork runs, so progress reports always find it in
            // place.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_progress_downloading));
            progressDialog.setIndeterminate(true);
            // STYLE_HORIZONTAL is needed for the percentage bar.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The dialog is set to non-cancelable before this listener is attached.
            progressDialog.setOnCancelListener(new PublishImportCancelListener(this));
        }

        @Override
        public void onSuccess() {
            // onSuccess means doWork finished; the success flag tells whether the downloads and
            // unpacking actually ran, and app_name is formatted into the success message.
            dismissProgressDialog();
            if (success) {
                String message = StringResolver.getInstance().getFormattedString(context, R.string.manage_publish_import_success, MapValueReader.getString(appInfo, "app_name"));
                showDialog(R.drawable.ic_dialog_success, R.string.import_project_success_title, message);
            } else {
                showDialog(R.drawable.ic_dialog_error, R.string.import_project_failed_title, StringResolver.getInstance().getString(context, R.string.import_project_failed));
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            dismissProgressDialog();
            // The task's error message is used directly as the dialog body.
            showDialog(R.drawable.ic_dialog_error, R.string.import_project_failed_title, errorMessage);
        }

        public void updateProgress(String... progress) {
            // Each update switches the dialog to a determinate bar out of 100; progress[0] is the
            // percent string built in reportProgress.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        public void onProgressUpdate(String[] progress) {
            updateProgress(progress);
        }
    }

}
