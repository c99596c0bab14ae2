/*
 * Shows one language pack fetched from the server, lets a logged-in user like or unlike it, and
 * downloads it as the app's language file. In onPostCreate, LoadDetailTask fetches the record
 * named by the intent's user_id and language_code. bindDetail then fills the header views, passes
 * the same map to both pager fragments and, when logged in, calls requireLogin with the load code
 * so that onAction starts CheckLikedTask. Like and unlike requests go through toggleLike,
 * requireLogin and onAction into tasks that update the shared liked and changed flags and the like
 * count text. A successful download stores the record's key fields locally and restarts the app
 * from InitActivity.
 */
package com.lanvalio.sketch.language;

import a.a.a.AdConfig;
import a.a.a.FileDownloader;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.core.CommentFragment;
import app.common.core.DetailFragment;
import app.common.core.LocalDatabase;
import app.common.util.ClickGuard;
import app.common.util.CountFormatter;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import sketch.common.core.NavigationClickListener;
import sketch.common.core.ProgressCancelListener;
import sketch.common.core.ProgressRunnable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanvalio.sketch.InitActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseSessionAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the pager's page listener, the comment fragment's listener and the click handler for the
 * action button, and routes login-gated requests back through onAction.
 */
public class LanguageDetailActivity extends BaseSessionAppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, CommentFragment.CommentListener {
    /**
     * Both fragment fields are assigned in DetailPagerAdapter.instantiateItem, not in onCreate.
     * bindDetail and onBackPressed rely on them being set by the time they run.
     */
    public DetailFragment detailFragment;
    public CommentFragment commentFragment;
    /**
     * Starts empty and is replaced by the single server record in LoadDetailTask.onSuccess.
     * bindDetail, the download task and saveDownloadInfo all read their fields from this map.
     */
    public HashMap<String, Object> detailData = new HashMap<>();

    public Toolbar toolbar;
    /**
     * Kept from onCreateOptionsMenu so updateLikeIcon can find the like item later.
     */
    public Menu optionsMenu;
    public CoordinatorLayout coordinatorLayout;
    public View loadingView;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Serves as both the adapter's page count and the offscreen limit. With a limit of 2 and only
     * 2 pages, neither fragment is dropped while the activity lives.
     */
    public final int pageCount = 2;
    public TextView languageCodeView;
    public TextView displayNameView;
    public TextView aliasView;
    public TextView likeCountView;
    public TextView commentCountView;
    public TextView fileSizeView;
    public Button actionButton;

    /**
     * Request codes are passed to requireLogin and routed back through onAction, so they
     * must stay distinct.
     */
    public final int requestLoad = 3001;
    public final int requestLike = 3002;
    public final int requestUnlike = 3003;

    /**
     * Both values are filled in by bindDetail and sent by every like-state task, so those tasks
     * need the detail to have loaded first.
     */
    public int uploaderId;
    public String languageCode;
    /**
     * Written by CheckLikedTask and the two like tasks. toggleLike reads it to pick the like or
     * the unlike request.
     */
    public boolean liked = false;
    /**
     * Set after a successful like, unlike or download. onBackPressed combines it with the comment
     * fragment's own change flag to decide whether to return RESULT_OK.
     */
    public boolean changed = false;

    public LocalDatabase localDatabase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.isAccessAllowed()) {
            finish();
        }

        // Opens the local store under the "L01" name. saveDownloadInfo writes its four keys here
        // after a download.
        localDatabase = new LocalDatabase(getApplicationContext(), "L01");

        setContentView(R.layout.activity_sketch_language_detail);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title stays blank until bindDetail replaces it with the language name.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        coordinatorLayout = findViewById(R.id.layout_coordinator);
        loadingView = findViewById(R.id.loading_view);
        appBarLayout = findViewById(R.id.app_bar_layout);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        // setupWithViewPager builds the tabs from the adapter, so addTabs has to run after it:
        // addTabs calls getTabAt(0) and getTabAt(1), which exist only once both pages are counted.
        viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(pageCount);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        addTabs();

        languageCodeView = findViewById(R.id.layout_info_language_code);
        displayNameView = findViewById(R.id.layout_info_display_name);
        aliasView = findViewById(R.id.layout_info_alias);
        likeCountView = findViewById(R.id.layout_info_like_count);
        commentCountView = findViewById(R.id.layout_info_comment_count);
        fileSizeView = findViewById(R.id.layout_info_file_size);
        actionButton = findViewById(R.id.layout_info_action_button);
        // The button starts out labelled for download, and onClick sends its clicks to
        // startDownload.
        actionButton.setText(StringResolver.getInstance().getString(this, R.string.label_download));
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The load starts here rather than in onCreate, after every view has been looked up, so
        // bindDetail can write into all of them when the task succeeds.
        new LoadDetailTask(getApplicationContext()).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!super.isAccessAllowed()) {
            finish();
        }
        // A screen view is sent on every resume, not just on the first creation.
        tracker.setScreenName(LanguageDetailActivity.class.getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_language_detail, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The like menu item goes through the same login-gated toggle as the like button, and the
        // item is still passed on to super.
        if (itemId == R.id.menu_language_detail_like) {
            toggleLike();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set only when comments or the like state or a download changed something.
        // Otherwise the caller gets whatever result was already set.
        if (commentFragment.hasChanges() || changed)
            setResult(Activity.RESULT_OK);

        overridePendingTransition(R.anim.no_change, R.anim.activity_close_slide_to_right);
        finish();
    }

    @Override
    public void onAction(int requestCode, String requestName) {
        // requireLogin hands the same request code back here. Each of the three codes starts
        // exactly one task, and any other code is ignored.
        switch (requestCode) {
            case requestLoad:
                new CheckLikedTask(getApplicationContext()).execute();
                break;
            case requestLike:
                new AddLikeTask(getApplicationContext()).execute();
                break;
            case requestUnlike:
                new RemoveLikeTask(getApplicationContext()).execute();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPermissionGranted(int requestCode) {

    }

    @Override
    public void openAppSettings(int requestCode) {

    }

    @Override
    public void onClick(View v) {
        // ClickGuard drops rapid repeat clicks so one tap does not start two tasks.
        if (ClickGuard.isDoubleClick()) return;

        // With no network the click only shows a toast. startDownload repeats the check when it is
        // called directly.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.network_state_check_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        int id = v.getId();
        if (id == R.id.layout_info_action_button) {
            startDownload();
        } else if (id == R.id.likeButton) {
            toggleLike();
        }
    }

    @Override
    public void onPermissionDenied() {
    }

    /**
     * Page 0 hides the loading view. Any other page shows it.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setCommentCount(int count) {
        // Called by CommentFragment. It writes the raw number, so a count of 1500 shows as "1500",
        // while bindDetail formats its counts through CountFormatter.
        commentCountView.setText(count + "");
    }

    @Override
    public void onPermissionDeniedForGood() {
    }

    /**
     * Copies the loaded record into the header views and both fragments, then, for a logged-in
     * user, starts the like-state check through requireLogin and onAction.
     */
    public final void bindDetail() {
        uploaderId = MapValueReader.getInt(detailData, "user_id");
        languageCode = MapValueReader.getString(detailData, "language_code");

        // The Locale is used only to look up display names. For code "ko" the English name is
        // "Korean" and the native name is "한국어"; they differ, so the title becomes "Korean(한국어)".
        // For "en" both names are "English", so only "English" is shown.
        Locale locale = new Locale(languageCode);

        String alias = MapValueReader.getString(detailData, "user_alias");
        // An alias longer than 10 characters is cut to its first 10 characters plus "..", so
        // "abcdefghijkl" becomes "abcdefghij..".
        if (alias.length() > 10) {
            alias = alias.substring(0, 10) + "..";
        }

        int fileSize = MapValueReader.getInt(detailData, "file_size");
        // The like and comment counts fall back to 0 when the record lacks them. The file size is
        // read without a fallback.
        int likeCount = MapValueReader.getInt(detailData, "like_cnt", 0);
        int commentCount = MapValueReader.getInt(detailData, "comment_cnt", 0);

        languageCodeView.setText(languageCode.toUpperCase());

        String englishName = locale.getDisplayLanguage(Locale.US);
        String nativeName = locale.getDisplayLanguage(locale);
        if (!TextUtils.equals(englishName, nativeName)) {
            getSupportActionBar().setTitle(englishName + "(" + nativeName + ")");
            displayNameView.setText(englishName + "(" + nativeName + ")");
        } else {
            getSupportActionBar().setTitle(englishName);
            displayNameView.setText(englishName);
        }

        aliasView.setText(alias);
        fileSizeView.setText(CountFormatter.formatFileSize(fileSize));
        likeCountView.setText(CountFormatter.format(likeCount));
        commentCountView.setText(CountFormatter.format(commentCount));

        // Both fragments get the same map. This relies on instantiateItem having assigned both
        // fields before the load finishes.
        detailFragment.setData(detailData);
        commentFragment.setData(detailData);

        // For a user who is not logged in, the like state is never checked, so liked stays false
        // and the menu icon stays as it was inflated.
        if (loginSession.isLoggedIn()) {
            requireLogin(requestLoad);
        }
    }

    /**
     * Shows a pink heart when liked and a white one otherwise. It is called after every like-state
     * task so the icon follows the liked flag.
     */
    public final void updateLikeIcon() {
        MenuItem item = optionsMenu.findItem(R.id.menu_language_detail_like);
        if (liked) {
            item.setIcon(R.drawable.icon_heart_pink_a100_32dp);
        } else {
            item.setIcon(R.drawable.icon_heart_white_a100_32dp);
        }
    }

    /**
     * Both tabs use the same custom layout with a different title and icon. Indexes 0 and 1 must
     * match the adapter's detail and comment positions.
     */
    public final void addTabs() {
        LinearLayout detail_tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_comment_tab, null);
        TextView detail_text = detail_tab.findViewById(R.id.custom_tab_title);
        detail_text.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.label_detail));
        ImageView detail_icon = detail_tab.findViewById(R.id.custom_tab_icon);
        detail_icon.setImageResource(R.drawable.icon_info_a100_24dp);
        tabLayout.getTabAt(0).setCustomView(detail_tab);

        LinearLayout comment_tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_comment_tab, null);
        TextView comment_text = comment_tab.findViewById(R.id.custom_tab_title);
        comment_text.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.label_comments));
        ImageView comment_icon = comment_tab.findViewById(R.id.custom_tab_icon);
        comment_icon.setImageResource(R.drawable.icon_chat_l100_24dp);
        tabLayout.getTabAt(1).setCustomView(comment_tab);
    }

    /**
     * The current liked flag decides whether an unlike or a like request is sent. Both go through
     * requireLogin before the task runs.
     */
    public final void toggleLike() {
        if (liked) {
            requireLogin(requestUnlike);
        } else {
            requireLogin(requestLike);
        }
    }

    public final void startDownload() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            new DownloadLanguageTask(getApplicationContext()).execute();
        } else {
            ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.network_state_check_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Position 0 builds the detail fragment and every other position builds the comment fragment.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * getItem only creates new fragments. The base adapter can reuse fragments it already
         * holds, which is why the fields are captured in instantiateItem instead.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position != 0) {
                fragment = new CommentFragment();
            } else {
                fragment = new DetailFragment();
            }
            return fragment;
        }

        public int getCount() {
            // This must match pageCount and the two tabs decorated in addTabs.
            return pageCount;
        }

        /**
         * Captures whichever instance the base class returns, whether newly created or reused, so
         * the activity's fields always point at the fragments the pager actually shows.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    detailFragment = (DetailFragment) fragment;
                    break;
                case 1:
                    commentFragment = (CommentFragment) fragment;
                    break;
            }
            return fragment;
        }
    }

    public class LoadDetailTask extends ProgressTask {
        public List<Object> results;

        public LoadDetailTask(Context context) {
            super(context);
            showProgress();
        }

        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            // -1 is sent when the intent carries no user_id.
            params.put("user_id", getIntent().getIntExtra("user_id", -1));
            params.put("language_code", getIntent().getStringExtra("language_code"));
            results = dataSource.getLanguage(params);
        }

        public void onSuccess() {
            // Exactly one record is accepted. An empty result, several records or a null list
            // shows the no-data toast and closes the screen.
            if (results != null && results.size() == 1) {
                detailData = (HashMap<String, Object>) results.get(0);
                bindDetail();
                hideProgress();
            } else {
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.no_data_title), Toast.LENGTH_SHORT).show();
                hideProgress();
                finish();
            }
        }

        /**
         * A failed load also closes the screen, because no views can be filled without the record.
         */
        public void onFailure(String message) {
            ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.no_data_title), Toast.LENGTH_SHORT).show();
            hideProgress();
            finish();
        }
    }

    /**
     * Runs without showing progress. doWork stores the server's answer in liked, and onSuccess
     * refreshes the icon from it.
     */
    public class CheckLikedTask extends ProgressTask {
        public CheckLikedTask(Context context) {
            super(context);
        }

        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("uploader_id", uploaderId);
            params.put("language_code", languageCode);
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            liked = dataSource.requestLikeState(params);
        }

        public void onSuccess() {
            updateLikeIcon();
        }

        public void onFailure(String message) {
            ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.no_data_title), Toast.LENGTH_SHORT).show();
        }
    }

    public class AddLikeTask extends ProgressTask {
        public String result = null;

        public AddLikeTask(Context context) {
            super(context);
            showProgress();
        }

        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("uploader_id", uploaderId);
            params.put("language_code", languageCode);
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            result = dataSource.addLike(params);
        }

        public void onSuccess() {
            // There are three outcomes. "success" marks the pack as liked, sets changed and adds
            // one to the count. "already_exist" marks it as liked but leaves both the count and
            // changed alone. Anything else, including null, clears liked.
            if (result != null && result.equals("success")) {
                liked = true;
                changed = true;
                // The count is read back from the view's own text, so "7" becomes "8".
                int likeCount = Integer.valueOf(likeCountView.getText().toString());
                likeCountView.setText(String.valueOf(likeCount + 1));
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.success_request_to_like), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.equals("already_exist")) {
                liked = true;
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.already_like_title), Toast.LENGTH_SHORT).show();
            } else {
                liked = false;
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.failed_request_to_like), Toast.LENGTH_SHORT).show();
            }
            updateLikeIcon();
            hideProgress();
        }

        /**
         * A transport failure only hides progress, and liked and the icon keep their previous
         * state.
         */
        public void onFailure(String message) {
            hideProgress();
        }
    }

    public class RemoveLikeTask extends ProgressTask {
        public String result = null;

        public RemoveLikeTask(Context context) {
            super(context);
            showProgress();
        }

        public void doWork() {
            ServerApi dataSource = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("uploader_id", uploaderId);
            params.put("language_code", languageCode);
            params.put("login_id", loginSession.getLoginId());
            params.put("session_id", loginSession.getSessionId());
            result = dataSource.removeLike(params);
        }

        public void onSuccess() {
            // This mirrors AddLikeTask, except that "not_exists" is the benign outcome and any
            // other failure leaves the pack marked as liked.
            if (result != null && result.equals("success")) {
                liked = false;
                changed = true;
                int likeCount = Integer.valueOf(likeCountView.getText().toString());
                // The count never drops below zero: "5" becomes "4", and "0" stays "0".
                if (likeCount > 0) likeCount -= 1;
                likeCountView.setText(String.valueOf(likeCount));
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.success_request_to_unlike), Toast.LENGTH_SHORT).show();
            } else if (result != null && result.equals("not_exists")) {
                liked = false;
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.not_exist_like_title), Toast.LENGTH_SHORT).show();
            } else {
                liked = true;
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.failed_request_to_unlike), Toast.LENGTH_SHORT).show();
            }
            updateLikeIcon();
            hideProgress();
        }

        public void onFailure(String message) {
            hideProgress();
        }
    }

    /**
     * Downloads the pack to the path given by AdConfig, reports progress in a dialog, registers
     * the download with the server and then restarts the app.
     */
    public class DownloadLanguageTask extends ProgressTask implements ProgressCallback {
        public boolean success;
        public ProgressDialog progressDialog;
        public String filePath;

        public DownloadLanguageTask(Context context) {
            super(context);
            addTask(this);
            filePath = AdConfig.getLanguageFilePath();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LanguageDetailActivity.this);
            progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.message_downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // setCancelable(false) stops the back key from closing the dialog while the file is
            // being written.
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }

        public void reportProgress(long downloaded, long total) {
            // The percentage is computed in long arithmetic before the cast to int, so multiplying
            // by 100 does not overflow for large files. For example, 512 of 2048 bytes gives 51200
            // / 2048 = 25, published as "25".
            publishProgress(String.valueOf((int) (downloaded * 100 / total)));
        }

        @Override
        public void onProgressUpdate(String... progress) {
            updateProgress(progress);
        }

        /**
         * The first update switches the dialog from indeterminate to a 0 to 100 bar.
         */
        public void updateProgress(String... progress) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        public void doWork() {
            runOnUiThread(new ProgressRunnable(this));
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", MapValueReader.getInt(detailData, "user_id"));
            params.put("language_code", MapValueReader.getString(detailData, "language_code"));
            // The parent directory is created before writing. If it already exists, mkdirs just
            // returns false and the download goes ahead.
            new File(filePath).getParentFile().mkdirs();
            success = new FileDownloader(this).download(params, filePath);

            // The download is registered with the server only after the file is saved. success
            // ends up false if either step fails.
            if (success) {
                success = new ServerApi().registerDownload(params);
            }
        }

        public void onSuccess() {
            dismissProgress();
            // On success the record is saved locally, then finishAffinity closes this activity and
            // the ones below it in the task before InitActivity starts fresh with the new
            // language.
            if (success) {
                changed = true;
                saveDownloadInfo();
                Intent intent = new Intent(context, InitActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finishAffinity();
                startActivity(intent);
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.success_download), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.failed_download), Toast.LENGTH_SHORT).show();
            }
        }

        public void onFailure(String message) {
            dismissProgress();
            ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.failed_download), Toast.LENGTH_SHORT).show();
        }

        /**
         * Does nothing when the dialog was never created or is already closed, so both outcome
         * paths can call it.
         */
        public final void dismissProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Clears every stored key first, so only the most recently downloaded pack's user id,
         * language code, version and file size remain.
         */
        public final void saveDownloadInfo() {
            localDatabase.clear();
            localDatabase.put("L01I1", MapValueReader.getInt(detailData, "user_id"));
            localDatabase.put("L01I2", MapValueReader.getString(detailData, "language_code"));
            localDatabase.put("L01I3", MapValueReader.getString(detailData, "version"));
            localDatabase.put("L01I4", MapValueReader.getInt(detailData, "file_size"));
            localDatabase.commit();
        }
    }
}
