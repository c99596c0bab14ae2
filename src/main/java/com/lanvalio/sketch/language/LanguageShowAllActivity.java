/*
 * Shows the languages a given user has uploaded as a list, with loading, offline and empty states,
 * pull-to-refresh and a retry button. onCreate builds the views through initViews from the user_id
 * and user_alias extras. onPostCreate then calls loadLanguages, which either shows the offline
 * panel or starts LoadLanguagesTask. On success the task refills the shared languages list, which
 * LanguageAdapter reads when it binds rows. Tapping a row opens LanguageDetailActivity for that
 * row's user and language code.
 */
package com.lanvalio.sketch.language;

import a.a.a.ServerApi;
import a.a.a.ProgressTask;
import app.common.util.CountFormatter;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LanguageShowAllActivity extends BaseAppCompatActivity implements View.OnClickListener {
    public CoordinatorLayout coordinatorLayout;
    public LinearLayout loadingLayout;
    public LottieAnimationView loadingAnimation;
    public LinearLayout offlineLayout;
    public RecyclerView recyclerView;
    public Button retryButton;
    public SwipeRefreshLayout swipeRefreshLayout;
    public Toolbar toolbar;
    public TextView emptyText;
    /**
     * Rows shown by LanguageAdapter, each a HashMap from the server. Refresh and reload assign a
     * new list instead of clearing this one, and the adapter reads this field each time it counts
     * or binds.
     */
    public List<Object> languages = new ArrayList();
    /**
     * Stays -1 when the intent has no user_id extra; it is the only parameter of the list request.
     */
    public int userId;
    public String userAlias;

    /**
     * Passes the row's user_id and language_code, the two extras the detail screen is opened with.
     */
    public final void openLanguageDetail(HashMap<String, Object> item) {
        Intent intent = new Intent(getApplicationContext(), LanguageDetailActivity.class);
        intent.putExtra("user_id", MapValueReader.getInt(item, "user_id"));
        intent.putExtra("language_code", MapValueReader.getString(item, "language_code"));
        startActivity(intent);
    }

    public final void initViews() {
        this.userId = getIntent().getIntExtra("user_id", -1);
        this.userAlias = getIntent().getStringExtra("user_alias");
        this.coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout_container);
        this.toolbar = (Toolbar) findViewById(R.id.tb_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.icon_profile).setVisibility(View.GONE);
        // The title is built from the alias extra, e.g. the alias "dev" gives "dev's languages".
        getSupportActionBar().setTitle(this.userAlias + "'s languages");
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LanguageShowAllActivity.this.onBackPressed();
            }
        });
        this.offlineLayout = (LinearLayout) findViewById(R.id.layout_offline);
        ((TextView) findViewById(R.id.txt_title)).setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_message_no_network));
        this.retryButton = (Button) findViewById(R.id.btn_retry);
        this.retryButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_no_network_retry));
        this.retryButton.setOnClickListener(this);
        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.light_blue);
        this.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_background);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Refreshing starts from an empty list and hides the swipe spinner at once;
                // progress is then shown by the loading panel that loadLanguages opens.
                LanguageShowAllActivity.this.languages = new ArrayList();
                LanguageShowAllActivity.this.loadLanguages();
                LanguageShowAllActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
        });
        this.recyclerView = (RecyclerView) findViewById(R.id.language_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setAdapter(new LanguageAdapter());
        this.loadingLayout = (LinearLayout) findViewById(R.id.layout_loading_popup);
        // The loading panel starts hidden; loadLanguages shows it when a request starts.
        this.loadingLayout.setVisibility(View.GONE);
        this.loadingAnimation = (LottieAnimationView) findViewById(R.id.lottie_loading_animation);
        this.emptyText = (TextView) findViewById(R.id.empty_data_text);
        this.emptyText.setText(StringResolver.getInstance().getString(this, R.string.language_empty_list));
    }

    public final void loadLanguages() {
        // One of two states is set up. Online, the loading panel is visible while the task runs
        // and the list and empty text are hidden. Offline, the offline panel with its retry button
        // is shown instead.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            this.offlineLayout.setVisibility(View.GONE);
            this.loadingLayout.setVisibility(View.VISIBLE);
            this.loadingAnimation.playAnimation();
            this.recyclerView.setVisibility(View.GONE);
            this.emptyText.setVisibility(View.GONE);
            new LoadLanguagesTask(getApplicationContext()).execute(new Void[0]);
            return;
        }
        this.offlineLayout.setVisibility(View.VISIBLE);
        this.loadingLayout.setVisibility(View.GONE);
        this.loadingAnimation.cancelAnimation();
        this.recyclerView.setVisibility(View.GONE);
        this.emptyText.setVisibility(View.GONE);
    }

    private class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {
        public LanguageAdapter() {
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new LanguageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_language, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            // A null list is reported as no rows.
            if (LanguageShowAllActivity.this.languages != null) {
                return LanguageShowAllActivity.this.languages.size();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder viewHolder, int position) {
            String shortAlias;
            HashMap item = (HashMap) LanguageShowAllActivity.this.languages.get(position);
            String code = MapValueReader.getString(item, "language_code");
            Locale locale = new Locale(code);
            // The code is shown in upper case, e.g. "de" as "DE".
            viewHolder.codeText.setText(code.toUpperCase());
            String displayLanguage = locale.getDisplayLanguage(Locale.US);
            String localDisplayLanguage = locale.getDisplayLanguage(locale);
            // When the English name and the language's own name differ, both are shown, e.g. "de"
            // gives "German(Deutsch)"; for "en" both are "English", so the name appears once.
            if (!TextUtils.equals(displayLanguage, localDisplayLanguage)) {
                viewHolder.languageText.setText(displayLanguage + "(" + localDisplayLanguage + ")");
            } else {
                viewHolder.languageText.setText(displayLanguage);
            }
            String userAlias = MapValueReader.getString(item, "user_alias");
            // Aliases over 10 characters are cut to 10 plus "..", e.g. the 12-character
            // "abcdefghijkl" becomes "abcdefghij..", while an alias of exactly 10 characters stays
            // whole.
            if (userAlias.length() > 10) {
                shortAlias = userAlias.substring(0, 10) + "..";
            } else {
                shortAlias = userAlias;
            }
            viewHolder.aliasText.setText(shortAlias);
            // Like and comment counts default to 0 when absent; the download count below is read
            // without a default.
            viewHolder.likeCountText.setText(CountFormatter.format(MapValueReader.getInt(item, "like_cnt", 0)));
            viewHolder.commentCountText.setText(CountFormatter.format(MapValueReader.getInt(item, "comment_cnt", 0)));
            viewHolder.downloadCountText.setText(CountFormatter.format(MapValueReader.getInt(item, "down_cnt")));
            // The bound row is kept on the holder so that a click opens the row the holder
            // currently shows, since holders are reused.
            viewHolder.item = item;
        }
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        public TextView aliasText;
        public TextView codeText;
        public TextView commentCountText;
        public TextView downloadCountText;
        public LinearLayout itemLayout;
        public TextView languageText;
        public TextView likeCountText;
        public HashMap<String, Object> item;

        public LanguageViewHolder(View view) {
            super(view);
            this.itemLayout = (LinearLayout) view.findViewById(R.id.layout_item);
            this.codeText = (TextView) view.findViewById(R.id.txt_language_code);
            this.languageText = (TextView) view.findViewById(R.id.txt_language);
            this.aliasText = (TextView) view.findViewById(R.id.txt_username);
            this.likeCountText = (TextView) view.findViewById(R.id.txt_like_count);
            this.commentCountText = (TextView) view.findViewById(R.id.txt_comment_count);
            this.downloadCountText = (TextView) view.findViewById(R.id.txt_download_count);
            // The listener is set once per holder and reads item at click time, not at creation.
            this.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LanguageShowAllActivity.this.openLanguageDetail(LanguageViewHolder.this.item);
                }
            });
        }
    }

    public class LoadLanguagesTask extends ProgressTask {
        public List<Object> result;

        public LoadLanguagesTask(Context context) {
            super(context);
            // Unlike the modify screen's tasks, this one does not call showProgress; loadLanguages
            // has already shown the loading panel.
            LanguageShowAllActivity.this.addTask(this);
        }

        @Override
        public void doWork() {
            ServerApi apiClient = new ServerApi();
            HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", LanguageShowAllActivity.this.userId);
            this.result = apiClient.getUserLanguages(params);
        }

        @Override
        public void onSuccess() {
            // A reload replaces the list rather than appending to it, and tells the adapter, so an
            // empty reload shows no old rows.
            if (LanguageShowAllActivity.this.languages.size() > 0) {
                LanguageShowAllActivity.this.languages = new ArrayList();
                LanguageShowAllActivity.this.recyclerView.removeAllViews();
                LanguageShowAllActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
            // After loadLanguages the list is hidden, so the first result swaps the loading panel
            // for the list.
            if (LanguageShowAllActivity.this.recyclerView.getVisibility() == View.GONE) {
                LanguageShowAllActivity.this.loadingLayout.setVisibility(View.GONE);
                LanguageShowAllActivity.this.loadingAnimation.cancelAnimation();
                LanguageShowAllActivity.this.recyclerView.setVisibility(View.VISIBLE);
            }
            // A null or empty result shows the empty-list text and adds no rows.
            if (this.result == null || this.result.size() <= 0) {
                LanguageShowAllActivity.this.emptyText.setVisibility(View.VISIBLE);
                return;
            }
            // Each row is cast to HashMap, as onBindViewHolder expects; the adapter is notified
            // after every row, not once at the end.
            for (int i = 0; i < this.result.size(); i++) {
                LanguageShowAllActivity.this.emptyText.setVisibility(View.GONE);
                LanguageShowAllActivity.this.languages.add((HashMap) this.result.get(i));
                LanguageShowAllActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(String message) {
            // As without a network: the retry panel replaces the loading panel.
            LanguageShowAllActivity.this.offlineLayout.setVisibility(View.VISIBLE);
            LanguageShowAllActivity.this.loadingLayout.setVisibility(View.GONE);
            LanguageShowAllActivity.this.loadingAnimation.cancelAnimation();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!super.isAccessAllowed()) {
            finish();
        }
        // The views must exist before onPostCreate, which calls loadLanguages and uses them.
        setContentView(R.layout.layout_language_list);
        initViews();
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        loadLanguages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access is checked again on every resume, and the screen view is reported to the
        // analytics tracker under this class's simple name.
        if (!super.isAccessAllowed()) {
            finish();
        }
        super.tracker.setScreenName(LanguageShowAllActivity.class.getSimpleName());
        super.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before super.onBackPressed() finishes the screen.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Retry reruns loadLanguages, which checks the network again before it starts a new
        // request.
        if (view.getId() == R.id.btn_retry) {
            loadLanguages();
        }
    }
}
