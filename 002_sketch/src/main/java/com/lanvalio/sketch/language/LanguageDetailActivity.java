package com.lanvalio.sketch.language;

import app.common.core.BaseAsyncTask;
import app.common.core.BlockApi;
import app.common.core.ClickGuard;
import app.common.core.CollectionDataUtil;
import app.common.core.CommentsFragment;
import app.common.core.CountFormatter;
import app.common.core.DetailFragment;
import app.common.core.FragmentManagerCompat;
import app.common.core.FragmentPagerCompat;
import app.common.core.LanguageDb;
import app.common.core.LoginChecker;
import app.common.core.LocaleManager;
import app.common.core.NetworkUtil;
import app.common.core.PathManager;
import app.common.core.ProgressCancelListener;
import app.common.core.ProgressListener;
import app.common.core.ShowProgressRunnable;
import app.common.core.StringUtil;
import app.common.core.ToastUtil;
import app.common.core.ToolbarNavigationListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanvalio.sketch.InitActivity;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseSessionAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageDetailActivity extends BaseSessionAppCompatActivity implements View.OnClickListener, CommentsFragment.Listener, ViewPager.OnPageChangeListener {
    public TextView aliasView;
    public AppBarLayout appBarLayout;
    public TextView codeView;
    public CommentsFragment commentsFragment;
    public CoordinatorLayout coordinatorLayout;
    public Button downloadButton;
    public DetailFragment detailFragment;
    public TextView fileSizeView;
    public String languageCode;
    public TextView likeCountView;
    public Menu menu;
    public TextView nativeNameView;
    public TextView commentCountView;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public View loadingView;
    public LanguageDb languageDb;
    // Request codes passed to startTask and answered in onAction
    public final int loadRequest = 3001;
    public final int likeRequest = 3002;
    public final int unlikeRequest = 3003;
    /**
     * This equals the pager's page count of 2.
     */
    public final int tabCount = 2;
    public int uploaderId;
    public boolean liked = false;
    public HashMap<String, Object> detailData = new HashMap<>();
    public boolean changed = false;

    @Override
    public void onAction(int actionId, String actionName) {
        switch (actionId) {
            default:
                return;
            case loadRequest:
                (new CheckLikeTask(getApplicationContext())).execute(new Void[0]);
                return;
            case likeRequest:
                (new LikeTask(getApplicationContext())).execute(new Void[0]);
                return;
            case unlikeRequest:
                (new UnlikeTask(getApplicationContext())).execute(new Void[0]);
                return;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    @Override
    public void onSettingsOpened() {
    }

    @Override
    public void onSettingsDeclined() {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void setCommentCount(int commentCount) {
        // The count is shown as a plain number, not through CountFormatter as bindDetail does.
        this.commentCountView.setText(commentCount + "");
    }

    public void onPageSelected(int position) {
        // The view is hidden on the first tab and shown on the others
        if (position == 0) {
            loadingView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public final void addTabIcons() {
        LinearLayout detailTab = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tab_with_icon, (ViewGroup)null);
        ((TextView)detailTab.findViewById(R.id.txt_tab_title)).setText(LocaleManager.getInstance().getString(getApplicationContext(), R.string.comment_tab_title_detail));
        ((ImageView)detailTab.findViewById(R.id.img_tab_icon)).setImageResource(R.drawable.ic_part_list_off_new);
        this.tabLayout.c(0).setCustomView(detailTab);
        LinearLayout commentTab = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tab_with_icon, (ViewGroup)null);
        ((TextView)commentTab.findViewById(R.id.txt_tab_title)).setText(LocaleManager.getInstance().getString(getApplicationContext(), R.string.comment_tab_title_comment));
        ((ImageView)commentTab.findViewById(R.id.img_tab_icon)).setImageResource(R.drawable.tabbar_icon_comment_off_new);
        this.tabLayout.c(1).setCustomView(commentTab);
    }

    public final void startDownload() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            (new DownloadLanguageTask(getApplicationContext())).execute(new Void[0]);
        } else {
            ToastUtil.makeToast(getBaseContext(), LocaleManager.getInstance().getString(getApplicationContext(), R.string.error_message_network_connection), Toast.LENGTH_SHORT).show();
        }
   }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set only when a like, download or comment changed something, and only on
        // this back path.
        if (this.commentsFragment.hasChanged() || this.changed) {
            this.setResult(RESULT_OK);
        }

        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        this.finish();
    }

    public void onClick(View view) {
        // Repeated clicks in quick succession are ignored before anything else runs.
        if (ClickGuard.isFastClick()) {
            return;
        }

        // Both download and like need the network, so the check comes before the id is examined.
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.makeToast(getBaseContext(), LocaleManager.getInstance().getString(getApplicationContext(), R.string.error_message_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        int id = view.getId();
        if (id != R.id.downloadTxtView) {
            if (id == R.id.likeButton) {
                this.toggleLike();
                return;
            }
        } else {
            this.startDownload();
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!this.isSessionValid()) {
            this.finish();
        }

        this.languageDb = new LanguageDb(this.getApplicationContext(), "L01");
        this.setContentView(R.layout.activity_language_detail);
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.d().a("");
        this.d().e(true);
        this.d().d(true);
        this.toolbar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
        this.coordinatorLayout = (CoordinatorLayout)this.findViewById(R.id.parent);
        this.loadingView = this.findViewById(R.id.lay_loading);
        this.appBarLayout = (AppBarLayout)this.findViewById(R.id.app_bar);
        this.tabLayout = (TabLayout)this.findViewById(R.id.tabs);
        this.viewPager = (ViewPager)this.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(new LanguageDetailActivity.TabPagerAdapter(this.getSupportFragmentManager()));
        // With the limit equal to the page count, both pages are created up front. This means
        // detailFragment and commentsFragment are set before bindDetail uses them.
        this.viewPager.setOffscreenPageLimit(this.tabCount);
        this.viewPager.a(this);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // This must follow setupWithViewPager, because the tabs it decorates are created by that
        // call.
        this.addTabIcons();
        this.codeView = (TextView)this.findViewById(R.id.codeTxtView);
        this.nativeNameView = (TextView)this.findViewById(R.id.nameTxtView);
        this.aliasView = (TextView)this.findViewById(R.id.aliasTxtView);
        this.likeCountView = (TextView)this.findViewById(R.id.likeTxtView);
        this.commentCountView = (TextView)this.findViewById(R.id.commentTxtView);
        this.fileSizeView = (TextView)this.findViewById(R.id.filesizeTxtView);
        this.downloadButton = (Button)this.findViewById(R.id.downloadTxtView);
        this.downloadButton.setText(LocaleManager.getInstance().getString(this, R.string.tab_download_text));
        this.downloadButton.setOnClickListener(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_mylibrary_detail, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_like) {
            this.toggleLike();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        // The detail load starts after onCreate has bound every view that bindDetail writes to.
        super.onPostCreate(bundle);
        (new LanguageDetailActivity.LoadDetailTask(this.getApplicationContext())).execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.isSessionValid()) {
            this.finish();
        }

        tracker.setScreenName(LanguageDetailActivity.class.getSimpleName().toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public final void toggleLike() {
        // liked picks which request is sent. It changes only through the like, unlike and check
        // tasks.
        if (this.liked) {
            this.startTask(unlikeRequest);
        } else {
            this.startTask(likeRequest);
        }

    }

    public final void updateLikeIcon() {
        // This requires onCreateOptionsMenu to have run, since menu is only assigned there.
        MenuItem likeItem = this.menu.findItem(R.id.action_like);
        if (this.liked) {
            likeItem.setIcon(R.drawable.ic_part_heart_on1_exp);
        } else {
            likeItem.setIcon(R.drawable.ic_part_heart_off1_exp);
        }

    }

    public final void bindDetail() {
        this.uploaderId = CollectionDataUtil.getInt(this.detailData, "user_id");
        this.languageCode = CollectionDataUtil.getString(this.detailData, "language_code");
        Locale locale = new Locale(this.languageCode);
        String alias = CollectionDataUtil.getString(this.detailData, "user_alias");
        String shownAlias = alias;
        // Aliases longer than 10 characters are cut to their first 10 plus "..", so "abcdefghijkl"
        // becomes "abcdefghij..".
        if (alias.length() > 10) {
            shownAlias = alias.substring(0, 10) + "..";
        }

        int fileSize = CollectionDataUtil.getInt(this.detailData, "file_size");
        // A missing count shows as 0.
        int likeCount = CollectionDataUtil.getInt(this.detailData, "like_cnt", 0);
        int commentCount = CollectionDataUtil.getInt(this.detailData, "comment_cnt", 0);
        this.codeView.setText(this.languageCode.toUpperCase());
        // The English name and the language's own name are compared. "de" gives "German(Deutsch)"
        // for both the title and the name view, while "en" gives just "English".
        String displayLanguage = locale.getDisplayLanguage(Locale.US);
        String nativeLanguage = locale.getDisplayLanguage(locale);
        if (!StringUtil.isSame(displayLanguage, nativeLanguage)) {
            ActionBar actionBar = this.d();
            StringBuilder title = new StringBuilder();
            title.append(displayLanguage);
            title.append("(");
            title.append(nativeLanguage);
            title.append(")");
            actionBar.a(title.toString());
            TextView nameView = this.nativeNameView;
            StringBuilder name = new StringBuilder();
            name.append(displayLanguage);
            name.append("(");
            name.append(nativeLanguage);
            name.append(")");
            nameView.setText(name.toString());
        } else {
            this.d().a(displayLanguage);
            this.nativeNameView.setText(displayLanguage);
        }

        this.aliasView.setText(shownAlias);
        this.fileSizeView.setText(CountFormatter.formatSize(fileSize));
        this.likeCountView.setText(CountFormatter.formatCount(likeCount));
        this.commentCountView.setText(CountFormatter.formatCount(commentCount));
        this.detailFragment.setDetail(this.detailData);
        this.commentsFragment.setDetail(this.detailData);

        // The like state is fetched only for a logged-in user. loadRequest reaches CheckLikeTask
        // through onAction.
        if (this.userSession.isLoggedIn()) {
            this.startTask(loadRequest);
        }

    }

    public class CheckLikeTask extends BaseAsyncTask {
        public CheckLikeTask(Context context) {
            super(context);
        }

        public void onSuccess() {
            LanguageDetailActivity.this.updateLikeIcon();
        }

        public void onFailure(String message) {
            ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.error_get_language_detail), Toast.LENGTH_SHORT).show();
        }

        public void runRequest() {
            BlockApi api = new BlockApi();
            HashMap params = new HashMap();
            params.put("uploader_id", LanguageDetailActivity.this.uploaderId);
            params.put("language_code", LanguageDetailActivity.this.languageCode);
            params.put("login_id", LanguageDetailActivity.this.userSession.getLoginId());
            params.put("session_id", LanguageDetailActivity.this.userSession.getSessionId());
            // The server answer replaces liked. onSuccess then redraws the menu icon from it.
            LanguageDetailActivity.this.liked = api.requestLikeState(params).booleanValue();
        }
    }

    public class DownloadLanguageTask extends BaseAsyncTask implements ProgressListener {
        public ProgressDialog progressDialog;
        public String sessionKey;
        public boolean success;

        public DownloadLanguageTask(Context context) {
            super(context);
            // The task registers with the activity as a progress listener as soon as it is built.
            LanguageDetailActivity.this.addProgressListener(this);
            // The session key is captured when the task is built, before the request runs.
            this.sessionKey = PathManager.getSessionKey();
        }

        public final void dismissProgress() {
            ProgressDialog dialog = this.progressDialog;
            // This is safe to call when the dialog was never created or has already been closed.
            if (dialog != null && dialog.isShowing()) {
                this.progressDialog.dismiss();
            }

        }

        public final void saveLanguageData() {
            // The store is cleared before the four keys are written, so it only ever holds the
            // language installed last. Nothing is persisted until commit.
            LanguageDetailActivity.this.languageDb.clear();
            LanguageDetailActivity.this.languageDb.put("L01I1", CollectionDataUtil.getInt(LanguageDetailActivity.this.detailData, "user_id"));
            LanguageDetailActivity.this.languageDb.put("L01I2", CollectionDataUtil.getString(LanguageDetailActivity.this.detailData, "language_code"));
            LanguageDetailActivity.this.languageDb.put("L01I3", CollectionDataUtil.getString(LanguageDetailActivity.this.detailData, "version"));
            LanguageDetailActivity.this.languageDb.put("L01I4", CollectionDataUtil.getInt(LanguageDetailActivity.this.detailData, "file_size"));
            LanguageDetailActivity.this.languageDb.commit();
        }

        public void onFailure(String message) {
            this.dismissProgress();
            ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.error_process_download), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(LanguageDetailActivity.this);
            this.progressDialog.setMessage(LocaleManager.getInstance().getString(LanguageDetailActivity.this.getApplicationContext(), R.string.dialog_progress_message_processing));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(1);
            // The user cannot dismiss the dialog; it closes only in onSuccess or onFailure.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }

        @Override
        public void onProgressUpdate(String... values) {
            // The first update switches the dialog from its indeterminate spinner to a bar with a
            // fixed maximum of 100.
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            // The value is the percentage string built in reportProgress, so it parses as a plain
            // integer from 0 to 100.
            this.progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        public void onSuccess() {
            this.dismissProgress();
            // Only a successful download marks the screen as changed and saves the record. The
            // record is committed before finishAffinity closes this task's activities and
            // InitActivity is started.
            if (this.success) {
                LanguageDetailActivity.this.changed = true;
                this.saveLanguageData();
                Intent intent = new Intent(this.context, InitActivity.class);
                intent.setFlags(335544320);
                LanguageDetailActivity.this.finishAffinity();
                LanguageDetailActivity.this.startActivity(intent);
                ToastUtil.makeToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_language_installed), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.error_process_download), Toast.LENGTH_SHORT).show();
            }
        }

        public void reportProgress(long done, long total) {
            // The percentage is computed in long, so 100 times done cannot overflow before the
            // division; for example 512 of 2048 bytes gives "25". The int cast is applied only to
            // the quotient, which stays within 0 to 100 while done does not exceed total.
            this.publishProgress(new String[]{String.valueOf((int)(100L * done / total))});
        }

        public void runRequest() {
            // Dialog work is posted to the UI thread because this method does the network request.
            LanguageDetailActivity.this.runOnUiThread(new ShowProgressRunnable(this));
            HashMap params = new HashMap();
            params.put("user_id", CollectionDataUtil.getInt(LanguageDetailActivity.this.detailData, "user_id"));
            params.put("language_code", CollectionDataUtil.getString(LanguageDetailActivity.this.detailData, "language_code"));
            // The download is requested only if LoginChecker passes with the session key taken
            // when the task was built. success then carries the combined result to onSuccess.
            this.success = (new LoginChecker(this)).check(params, this.sessionKey);
            if (this.success) {
                this.success = (new BlockApi()).requestDownload(params);
            }

        }
    }

    public class LikeTask extends BaseAsyncTask {
        public String result = null;

        public LikeTask(Context context) {
            super(context);
            LanguageDetailActivity.this.showProgress();
        }

        public void onFailure(String message) {
            LanguageDetailActivity.this.hideProgress();
        }

        public void onSuccess() {
            String response = this.result;
            if (response != null && response.equals("success")) {
                LanguageDetailActivity.this.liked = true;
                LanguageDetailActivity.this.changed = true;
                // The like count is read back from the view's text, so that text must hold plain
                // digits; otherwise Integer.valueOf throws NumberFormatException.
                int count = Integer.valueOf(LanguageDetailActivity.this.likeCountView.getText().toString());
                LanguageDetailActivity.this.likeCountView.setText(count + 1 + "");
                ToastUtil.makeToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_success_add_like), Toast.LENGTH_SHORT).show();
            } else {
                response = this.result;
                // "already_exist" marks the item liked but leaves the count and the changed flag
                // alone.
                if (response != null && response.equals("already_exist")) {
                    LanguageDetailActivity.this.liked = true;
                    ToastUtil.makeToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_already_added_like), Toast.LENGTH_SHORT).show();
                } else {
                    // Any other answer, including a null result, leaves the item shown as not
                    // liked.
                    LanguageDetailActivity.this.liked = false;
                    ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_failed_add_like), Toast.LENGTH_SHORT).show();
                }
            }

            LanguageDetailActivity.this.updateLikeIcon();
            LanguageDetailActivity.this.hideProgress();
        }

        public void runRequest() {
            BlockApi api = new BlockApi();
            HashMap params = new HashMap();
            params.put("uploader_id", LanguageDetailActivity.this.uploaderId);
            params.put("language_code", LanguageDetailActivity.this.languageCode);
            params.put("login_id", LanguageDetailActivity.this.userSession.getLoginId());
            params.put("session_id", LanguageDetailActivity.this.userSession.getSessionId());
            this.result = api.requestLike(params);
        }
    }

    public class LoadDetailTask extends BaseAsyncTask {
        public List<Object> result;

        public LoadDetailTask(Context context) {
            super(context);
            LanguageDetailActivity.this.showProgress();
        }

        public void onFailure(String message) {
            ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.error_get_language_detail), Toast.LENGTH_SHORT).show();
            LanguageDetailActivity.this.hideProgress();
            // A failed load closes the screen after the error toast.
            LanguageDetailActivity.this.finish();
        }

        public void onSuccess() {
            List list = this.result;
            // Exactly one record is accepted. A null, empty or longer list shows an error and
            // closes the screen.
            if (list != null && list.size() == 1) {
                LanguageDetailActivity.this.detailData = new HashMap();
                // The map returned by the server replaces the current detail data.
                LanguageDetailActivity.this.detailData = (HashMap) this.result.get(0);
                LanguageDetailActivity.this.bindDetail();
                LanguageDetailActivity.this.hideProgress();
            } else {
                ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.error_get_language_detail), Toast.LENGTH_SHORT).show();
                LanguageDetailActivity.this.hideProgress();
                LanguageDetailActivity.this.finish();
            }
        }

        public void runRequest() {
            BlockApi api = new BlockApi();
            HashMap params = new HashMap();
            // When the extra is absent, -1 is sent as user_id.
            params.put("user_id", LanguageDetailActivity.this.getIntent().getIntExtra("user_id", -1));
            params.put("language_code", LanguageDetailActivity.this.getIntent().getStringExtra("language_code"));
            this.result = api.requestDetail(params);
        }
    }

    private class TabPagerAdapter extends FragmentPagerCompat {
        public TabPagerAdapter(FragmentManagerCompat fragmentManager) {
            super(fragmentManager);
        }

        public int getCount() {
            // This must match tabCount and the two tabs decorated in addTabIcons.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fields take the fragment the pager actually attaches rather than a new one from
            // getItem. Position 0 is the detail page and every other position is the comments
            // page.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            if (position == 0) {
                LanguageDetailActivity.this.detailFragment = (DetailFragment)fragment;
            } else {
                LanguageDetailActivity.this.commentsFragment = (CommentsFragment)fragment;
            }

            return fragment;
        }

        public Fragment getItem(int position) {
            return position == 0 ? new DetailFragment() : new CommentsFragment();
        }
    }

    public class UnlikeTask extends BaseAsyncTask {
        public String result = null;

        public UnlikeTask(Context context) {
            super(context);
            LanguageDetailActivity.this.showProgress();
        }

        public void onFailure(String message) {
            LanguageDetailActivity.this.hideProgress();
        }

        public void onSuccess() {
            String response = this.result;
            int count = 0;
            if (response != null && response.equals("success")) {
                LanguageDetailActivity.this.liked = false;
                LanguageDetailActivity.this.changed = true;
                count = Integer.valueOf(LanguageDetailActivity.this.likeCountView.getText().toString());
                int newCount = count;
                // The count never drops below zero, so 0 stays 0.
                if (count > 0) {
                    newCount = count - 1;
                }

                LanguageDetailActivity.this.likeCountView.setText(String.valueOf(newCount));
                ToastUtil.makeToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_success_remove_like), Toast.LENGTH_SHORT).show();
            } else {
                response = this.result;
                // "not_exists" marks the item not liked without changing the count.
                if (response != null && response.equals("not_exists")) {
                    LanguageDetailActivity.this.liked = false;
                    ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_already_remove_like), Toast.LENGTH_SHORT).show();
                } else {
                    // Any other answer, including null, keeps the item shown as liked.
                    LanguageDetailActivity.this.liked = true;
                    ToastUtil.makeErrorToast(LanguageDetailActivity.this.getBaseContext(), LocaleManager.getInstance().getString(this.context, R.string.message_failed_remove_like), Toast.LENGTH_SHORT).show();
                }
            }

            LanguageDetailActivity.this.updateLikeIcon();
            LanguageDetailActivity.this.hideProgress();
        }

        public void runRequest() {
            BlockApi api = new BlockApi();
            HashMap params = new HashMap();
            params.put("uploader_id", LanguageDetailActivity.this.uploaderId);
            params.put("language_code", LanguageDetailActivity.this.languageCode);
            params.put("login_id", LanguageDetailActivity.this.userSession.getLoginId());
            params.put("session_id", LanguageDetailActivity.this.userSession.getSessionId());
            this.result = api.requestUnlike(params);
        }
    }
}
