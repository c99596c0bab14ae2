/*
 * Base screen for paged lists of shared items: onCreate binds the layout, reads the show_type,
 * user_id and user_alias extras and sizes a page, while the screens supply the adapter, the
 * loading and the onClick handling. items mixes server rows (HashMaps) with the native ads that
 * loadNativeAds inserts. Both outcomes of an ad request end in onLoadComplete, with or without an
 * ad, so the screens render from there. Sort, tab and search state live in fields that the screens
 * read when they request rows, and dataChanged decides whether leaving returns RESULT_OK.
 */
package com.lanvalio.sketch.shared;

import a.a.a.AdConfig;
import app.common.util.MapValueReader;
import app.common.util.ScrollLoader;
import sketch.common.core.NavigationClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.material.snackbar.Snackbar;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BaseSessionAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Paged list of shared rows (HashMap rows, with NativeAd rows between them). The screens set the
 * adapter, the refresh listener and the scroll listener; they switch on the view ids in onClick.
 */
public abstract class SharedCollectionListActivity extends BaseSessionAppCompatActivity implements View.OnClickListener {
    public ArrayList<Object> items = new ArrayList<>();
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public Snackbar snackbar;
    public ScrollLoader scrollListener;
    public SearchView searchView;
    public View loadingView;
    public LottieAnimationView loadingAnimation;
    public View loadMoreProgress;
    public View emptyView;
    public ImageView iconView;
    public TextView titleView;
    public View listLayout;
    public View noNetworkView;
    public View filterView;
    public TextView viewTabText;
    public TextView blockTabText;
    public TextView moreBlockTabText;
    public View viewTabLayout;
    public View blockTabLayout;
    public View moreBlockTabLayout;
    public boolean isLoading;
    public int rowStart;
    public int rowUnit;
    public int adInsertPosition;
    public int addedCount;
    public int showType;
    public int userId;
    public String userAlias;
    /** 0 recent, 1 recommended, 2 popular. */
    public int sortType;
    public String searchQuery;
    /** 1 = tag search. */
    public int searchType;
    /** 3 views, 4 blocks, 5 more blocks. */
    public int collectionNum;
    public boolean dataChanged;

    private CoordinatorLayout coordinatorLayout;
    private TextView recentButton;
    private TextView recommendedButton;
    private TextView topRatedButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_collection_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Taps on the toolbar's navigation icon go to NavigationClickListener.
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        coordinatorLayout = findViewById(R.id.layout_coordinator);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        loadingView = findViewById(R.id.layout_loading);
        loadingAnimation = findViewById(R.id.lottie_loading);
        emptyView = findViewById(R.id.layout_empty);
        iconView = findViewById(R.id.iv_empty);
        titleView = findViewById(R.id.tv_empty);
        listLayout = findViewById(R.id.layout_list);
        recyclerView = findViewById(R.id.recycler_view);
        loadMoreProgress = findViewById(R.id.layout_load_more);
        filterView = findViewById(R.id.layout_filter);
        recentButton = findViewById(R.id.tv_recent);
        recommendedButton = findViewById(R.id.tv_recommended);
        topRatedButton = findViewById(R.id.tv_top_rated);
        viewTabLayout = findViewById(R.id.ln_view);
        blockTabLayout = findViewById(R.id.ln_blockset);
        moreBlockTabLayout = findViewById(R.id.ln_moreblock);
        viewTabText = findViewById(R.id.tv_tab_view);
        blockTabText = findViewById(R.id.tv_tab_blockset);
        moreBlockTabText = findViewById(R.id.tv_tab_moreblock);
        noNetworkView = findViewById(R.id.layout_offline);

        // When the caller passed none, the defaults are show_type 0, user_id -1 and a null alias.
        showType = getIntent().getIntExtra("show_type", 0);
        userId = getIntent().getIntExtra("user_id", -1);
        userAlias = getIntent().getStringExtra("user_alias");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen height in dp, counted in whole hundreds, times 2 plus 5: 1920 px at density 3.0
        // is 640 dp, 640 / 100 = 6, so rowUnit = 17.
        rowUnit = (int) (metrics.heightPixels / metrics.density) / 100 * 2 + 5;
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        findViewById(R.id.btn_reload).setOnClickListener(this);
        findViewById(R.id.fab_design_save).setOnClickListener(this);
        recentButton.setOnClickListener(this);
        recommendedButton.setOnClickListener(this);
        topRatedButton.setOnClickListener(this);
        viewTabLayout.setOnClickListener(this);
        blockTabLayout.setOnClickListener(this);
        moreBlockTabLayout.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shared_collection_list, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (dataChanged) {
            // The screen's own launch intent goes back as the result data; no result is set when
            // nothing changed.
            setResult(RESULT_OK, getIntent());
        }
        super.onBackPressed();
    }

    /**
     * Empty here; the screens override it and switch on the ids bound in onCreate.
     */
    @Override
    public void onClick(View v) {
    }

    /** Requests one native ad for position; the list is shown in either case (mode as in onLoadComplete). */
    public void loadNativeAds(int position, int mode) {
        // Uses the fourth entry of AdConfig.AD_UNIT_IDS; a failed request calls onLoadComplete
        // with the same mode and leaves items untouched, so the list is still shown.
        NativeAd ad = new NativeAd(this, AdConfig.AD_UNIT_IDS[3]);
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad failed, AdError adError) {
                onLoadComplete(mode);
            }

            @Override
            public void onAdLoaded(Ad loaded) {
                // The index is clamped to the list size, so a position past the end appends:
                // position 10 with 7 items inserts at 7; adInsertPosition keeps the requested
                // position, not the clamped one.
                items.add(Math.min(position, items.size()), ad);
                adInsertPosition = position;
                onLoadComplete(mode);
            }
        });
        ad.loadAd();
    }

    /** A first page of at most 7 rows: one ad after the rows, then the list. */
    public void showLoadedList() {
        // Position items.size() puts the ad after the last row, and mode 0 is the first-page mode
        // of onLoadComplete.
        loadNativeAds(items.size(), 0);
    }

    /** Hook: mode 0 shows the first page, any other mode announces addedCount rows at rowStart. */
    public void onLoadComplete(int mode) {
    }

    /**
     * Shows the advertiser name and registers the whole row with the ad for its clicks and
     * impressions.
     */
    public void bindNativeAd(NativeAd ad, AdViewHolder holder) {
        holder.titleText.setText(ad.getAdvertiserName());
        ad.registerViewForInteraction(holder.itemView, null, null);
    }

    /** Whether a row of the list has that shared_id. */
    public boolean containsSharedId(List<Object> list, int sharedId) {
        // Only HashMap rows are compared, so ad rows are skipped; an empty list gives false.
        for (Object row : list) {
            if (row instanceof HashMap && MapValueReader.getInt((HashMap<String, Object>) row, "shared_id") == sharedId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the search text; a leading # makes it a tag search (searchType 1) and is cut off, and the
     * tag is lower-cased as the share wizard stores tags.
     */
    public String normalizeQuery(String query) {
        // Also sets searchType as a side effect: "  #Android " gives searchType 1 and "android",
        // "kotlin" gives searchType 0 and "kotlin", and a lone "#" gives searchType 1 with an
        // empty query.
        String text = query.trim();
        if (text.startsWith("#")) {
            searchType = 1;
            return text.substring(1).toLowerCase(Locale.getDefault());
        }
        searchType = 0;
        return text;
    }

    /** Before the first load: ads start again from the top. */
    public void prepareAds() {
        adInsertPosition = 0;
    }

    /** Marks the sort button of sortType. */
    public void updateFilterViews() {
        // Exactly one button is selected for sortType 0 to 2; any other value leaves none
        // selected.
        recentButton.setSelected(sortType == 0);
        recommendedButton.setSelected(sortType == 1);
        topRatedButton.setSelected(sortType == 2);
    }

    /** Visibility of the list area. */
    public void setContentVisibility(int visibility) {
        swipeRefreshLayout.setVisibility(visibility);
    }

    public void setFilterVisibility(int visibility) {
        filterView.setVisibility(visibility);
    }

    /** Opens the signed-in user's bookmarks of one kind: 3 views, 4 blocks, 5 more blocks. */
    public void openBookmarkList(int collectionNum) {
        // Only collection_num is passed, and the screen is started from the application context.
        Intent intent = new Intent(getApplicationContext(), SharedCollectionBookmarkListActivity.class);
        intent.putExtra("collection_num", collectionNum);
        startActivity(intent);
    }

    /** Makes the permission snackbar; the screens set its action and show it. */
    public void showPermissionSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or its action is tapped;
        // each call replaces the field with a new snackbar anchored on the coordinator layout.
        snackbar = Snackbar.make(coordinatorLayout, getString(R.string.common_message_need_permission), Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * An inner class, so it is created through an instance of this screen; the row layout must
     * contain view_title.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public AdViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.view_title);
        }
    }
}
