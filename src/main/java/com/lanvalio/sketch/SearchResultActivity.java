/*
 * Shows server search results for one keyword in three tabbed categories (views, blocks, more
 * blocks), with native ads mixed into the list unless purchaseInfo reports ad-free. onPostCreate
 * selects the tab for the incoming category and calls search, which clears all state and runs
 * SearchLoadTask; its doWork fetches the first page of all three categories, and onSuccess stores
 * them per category before showResults copies the selected one into items. LoadMoreTask then pages
 * the selected category from loadedCount and drops rows whose shared_id is already present. items,
 * loadedCount, adPosition and lastAddedCount are shared by the tasks, the ad listeners and
 * updateList, and isLoading keeps two full searches from overlapping. Detail screens open for
 * adapter.clickedPosition, and a RESULT_OK from them runs a fresh search.
 */
package com.lanvalio.sketch;

import a.a.a.AdConfig;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.util.ClickGuard;
import app.common.util.CountFormatter;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.ScrollLoader;
import app.common.util.SearchResultAdListener;
import app.common.util.SearchResultFirstAdListener;
import app.common.util.SearchResultItemClickListener;
import app.common.util.SearchResultNavigationListener;
import app.common.util.SearchResultRefreshListener;
import app.common.util.SearchResultSettingsListener;
import app.common.util.SearchResultScrollListener;
import app.common.util.SearchResultTabListener;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.sketch.lib.base.BasePermissionAppCompatActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;
import com.bumptech.glide.signature.StringSignature;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener only for the retry button; every other event goes through the
 * listener objects built in onCreate, each of which is given this activity.
 */
public class SearchResultActivity extends BasePermissionAppCompatActivity implements View.OnClickListener {
    /**
     * These codes are used both for startActivityForResult and to pick the detail screen in
     * onPermissionGranted.
     */
    public static final int REQUEST_VIEW = 465;
    public static final int REQUEST_BLOCK = 466;
    public static final int REQUEST_MORE_BLOCK = 467;
    /**
     * View types returned by getItemViewType; onCreateViewHolder treats any type other than 0 as
     * an ad row.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;
    /**
     * Glide cache signature built from the millisecond time at which refreshSignature last ran.
     */
    public StringSignature signature;
    public Toolbar toolbar;
    public CoordinatorLayout coordinatorLayout;
    public Snackbar snackbar;
    public SwipeRefreshLayout refreshLayout;
    public LottieAnimationView loadingView;
    public LinearLayout listLayout;
    public LinearLayout loadMoreLayout;
    public LinearLayout networkErrorLayout;
    public LinearLayout emptyLayout;
    public Button retryButton;
    public TabLayout tabLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ResultAdapter adapter;
    public ScrollLoader scrollLoader;
    /**
     * Per-category results of the last full search, filled together by SearchLoadTask; showResults
     * copies one of them into items depending on category.
     */
    public List<Object> viewResults = new ArrayList();
    public List<Object> blockResults = new ArrayList();
    public List<Object> moreBlockResults = new ArrayList();
    /**
     * Rows the adapter shows, mixing result HashMaps with NativeAd objects; getItemViewType tells
     * them apart by runtime class.
     */
    public List<Object> items = new ArrayList();
    /**
     * Set in search and cleared by both SearchLoadTask callbacks, so a second search started while
     * one is running returns early.
     */
    public boolean isLoading = false;
    /**
     * Count of result rows fetched so far, with ads left out; LoadMoreTask sends it as row_start
     * and adds the number of new unique rows after each page.
     */
    public int loadedCount = 0;
    /**
     * Ad slot index used for paging: showResults sets it to 7 when the first page has more than 7
     * rows, and LoadMoreTask asks for the next ad at adPosition + 7.
     */
    public int adPosition = 0;
    /**
     * Page size sent as row_unit, set in onCreate to twice the screen height in 100dp units plus
     * 5; a 731dp-tall screen gives 7 * 2 + 5 = 19.
     */
    public int rowUnit = 0;
    public final int baseRowUnit = 5;
    public int lastAddedCount = 0;
    /**
     * Selected tab index, 0 views, 1 blocks, 2 more blocks; it chooses the server call, the result
     * list copied into items and the title key.
     */
    public int category = 0;
    /**
     * 0 for a plain text query, 1 for a tag query; parseKeyword rewrites it at the start of every
     * doWork.
     */
    public int searchType = 0;
    public String[] tabTitles;
    /**
     * Search text from the key_word extra; it keeps its earlier value, null on a first create,
     * when the extra is missing.
     */
    public String keyword;

    /**
     * Binds items to rows, using the shared-card layout for result maps and the native-ad layout
     * for NativeAd entries.
     */
    public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row index read by openViewDetail, openBlockDetail and openMoreBlockDetail to pick the
         * item; it is -1 until something sets it and must point at a result map, not an ad, when
         * they run.
         */
        public int clickedPosition = -1;

        public ResultAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 0 gets the ad layout.
            if (viewType != 0) {
                return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_native_ad, parent, false));
            }
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) != TYPE_ITEM) {
                NativeAd nativeAd = (NativeAd) items.get(position);
                bindAdViewHolder(nativeAd, (AdViewHolder) holder);
            } else {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // Result rows are HashMaps from the server; MapValueReader pulls each field by
                // key.
                HashMap<String, Object> item = (HashMap) items.get(position);
                itemViewHolder.titleView.setText(getItemTitle(item));
                String shortDesc = MapValueReader.getString(item, "short_desc");
                itemViewHolder.descriptionView.setText(shortDesc);
                String alias = MapValueReader.getString(item, "user_alias");
                itemViewHolder.aliasView.setText(alias);
                // Comment, like and download counts are shortened for display by CountFormatter.
                itemViewHolder.commentCountView.setText(CountFormatter.format(MapValueReader.getInt(item, "comment_cnt")));
                itemViewHolder.likeCountView.setText(CountFormatter.format(MapValueReader.getInt(item, "like_cnt")));
                itemViewHolder.downCountView.setText(CountFormatter.format(MapValueReader.getInt(item, "down_cnt")));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Because rows are typed by class, putting a NativeAd into items is all it takes to
            // make an ad row at that index.
            if (items.get(position) instanceof NativeAd) {
                return TYPE_AD;
            }
            return TYPE_ITEM;
        }

        public final String getItemTitle(HashMap<String, Object> map) {
            // Both non-view categories, blocks and more blocks, keep their name under block_name.
            if (category != 0) {
                return MapValueReader.getString(map, "block_name");
            }
            return MapValueReader.getString(map, "view_name");
        }

        /**
         * Fills an ad row and registers the whole row with the ad, passing only the advertiser
         * name and the call-to-action button as clickable views.
         */
        public void bindAdViewHolder(NativeAd ad, AdViewHolder holder) {
            RelativeLayout adContainer = holder.adContainer;
            AdChoicesView adChoicesView = new AdChoicesView(getBaseContext(), ad, true);
            int visibility = View.VISIBLE;
            // A recycled row still holds the ad-choices view of its earlier bind.
            if (adContainer.getChildAt(0) instanceof AdChoicesView) {
                adContainer.removeViewAt(0);
            }
            // Inserting at index 0 keeps the ad-choices view first, which is what the check above
            // looks for on the next bind.
            adContainer.addView(adChoicesView, 0);
            TextView advertiserView = holder.advertiserView;
            TextView socialContextView = holder.socialContextView;
            TextView sponsoredView = holder.sponsoredView;
            MediaView mediaView = holder.mediaView;
            TextView callToActionView = holder.callToActionView;
            callToActionView.setText(ad.getAdCallToAction());
            // Without a call to action the button becomes INVISIBLE rather than GONE, so the row
            // keeps its layout.
            if (!ad.hasCallToAction()) {
                visibility = View.INVISIBLE;
            }
            callToActionView.setVisibility(visibility);
            advertiserView.setText(ad.getAdvertiserName());
            socialContextView.setText(ad.getAdSocialContext());
            sponsoredView.setText(ad.getSponsoredTranslation());
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(advertiserView);
            clickableViews.add(callToActionView);
            ad.registerViewForInteraction(holder.itemView, mediaView, clickableViews);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView descriptionView;
            public TextView aliasView;
            public TextView commentCountView;
            public TextView likeCountView;
            public TextView downCountView;
            public CardView cardView;

            public ItemViewHolder(View view) {

                super(view);
                this.cardView = view.findViewById(R.id.item_card);
                this.titleView = view.findViewById(R.id.view_title);
                this.descriptionView = view.findViewById(R.id.view_desc);
                this.aliasView = view.findViewById(R.id.view_alias);
                this.likeCountView = view.findViewById(R.id.btn_like);
                this.commentCountView = view.findViewById(R.id.btn_comment);
                this.downCountView = view.findViewById(R.id.btn_download);
                // The listener goes on the card, not the whole row, and receives both this holder
                // and the adapter.
                this.cardView.setOnClickListener(new SearchResultItemClickListener(this, ResultAdapter.this));
            }
        }
        public class AdViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout adContainer;
            public TextView advertiserView;
            public TextView socialContextView;
            public TextView sponsoredView;
            public MediaView mediaView;
            public TextView callToActionView;

            public AdViewHolder(View view) {

                super(view);
                this.adContainer = view.findViewById(R.id.ad_container);
                // The ad layout reuses the view_title id for the advertiser name.
                this.advertiserView = view.findViewById(R.id.view_title);
                this.socialContextView = view.findViewById(R.id.view_ad_social_context);
                this.sponsoredView = view.findViewById(R.id.label_sponsored);
                this.mediaView = view.findViewById(R.id.ad_media);
                this.callToActionView = view.findViewById(R.id.btn_call_to_action);
            }
        }
    }

    // Loads a native ad for the given position, or refreshes the list once the position is past the end.
    public final void loadNativeAd(int position, int mode) {
        // A position equal to items.size() also counts as past the end, so an ad slot must fall
        // before the last row; with 8 rows, slot 7 loads an ad and slot 8 only updates the list.
        if (position >= items.size()) {
            updateList(mode);
        } else {
            // Each call builds a new ad; its listener is given the slot, the mode and the ad
            // instance.
            NativeAd ad = new NativeAd(getApplicationContext(), AdConfig.AD_UNIT_IDS[3]);
            ad.setAdListener(new SearchResultAdListener(this, position, mode, ad));
            ad.loadAd();
        }
    }
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_VIEW:
            case REQUEST_BLOCK:
            case REQUEST_MORE_BLOCK:
                if (resultCode == RESULT_OK) {
                    search();
                }
                return;
            default:
                return;
        }
    }
    public void onClick(final View view) {
        // ClickGuard drops rapid repeat taps.
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.btn_retry) {
            search();
        }
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_shared_list);
        this.coordinatorLayout = findViewById(R.id.layout_coordinator);
        // Defaults to 0 (views); onPostCreate uses it as a tab index, so it must be 0 to 2 for
        // getTabAt to find a tab.
        this.category = getIntent().getIntExtra("category_num", 0);
        if (getIntent().getStringExtra("key_word") != null) {
            this.keyword = getIntent().getStringExtra("key_word");
        }
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        findViewById(R.id.ll_toolbar_tab).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.common_word_search_result_title, keyword));
        toolbar.setNavigationOnClickListener(new SearchResultNavigationListener(this));
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.grey00);
        refreshLayout.setOnRefreshListener(new SearchResultRefreshListener(this));
        emptyLayout = findViewById(R.id.empty_list_layout);
        TextView emptyTextView = findViewById(R.id.empty_title_text);
        emptyTextView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_search_no_results));
        layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        // search calls scrollLoader.reset, so paging in this listener restarts with each new
        // search.
        scrollLoader = new SearchResultScrollListener(this, layoutManager);
        adapter = new ResultAdapter();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollLoader);
        recyclerView.setAdapter(adapter);
        listLayout = findViewById(R.id.result_list_layout);
        loadMoreLayout = findViewById(R.id.ll_ad_top);
        networkErrorLayout = findViewById(R.id.ll_network_error);
        TextView networkErrorTextView = findViewById(R.id.tv_title);
        networkErrorTextView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.message_internet_not_available));
        retryButton = findViewById(R.id.btn_retry);
        retryButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.block_msg_info_failed_action));
        // Only this button routes to onClick.
        retryButton.setOnClickListener(this);
        loadingView = findViewById(R.id.loading_indicator_view);
        tabTitles = new String[3];
        tabTitles[0] = StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_views);
        tabTitles[1] = StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_block);
        tabTitles[2] = StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_more_block);
        tabLayout = findViewById(R.id.tab_layout);
        addTabs();
        tabLayout.setOnTabSelectedListener(new SearchResultTabListener(this));
        // Page size from screen height; see rowUnit for a worked value.
        rowUnit = getDisplayHeightUnits() * 2 + 5;
        refreshSignature();
    }
    @Override
    public void onDestroy() {
        if (loadingView != null && !loadingView.isAnimating()) {
            loadingView.cancelAnimation();
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        if (loadingView != null && !loadingView.isAnimating()) {
            loadingView.pauseAnimation();
        }
        super.onPause();
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The tab index equals category; the first search runs right after, once onCreate has
        // built the views and tabs.
        tabLayout.getTabAt(category).select();
        search();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (loadingView != null && !loadingView.isAnimating()) {
            loadingView.resumeAnimation();
        }
    }
    public final void addTabs() {
        // Titles are added in order, so tab index 0, 1 and 2 matches category values for views,
        // blocks and more blocks.
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(tabTitles[i]);
            tabLayout.addTab(tab);
        }
    }
    /**
     * Picks the tag endpoint for the current category; a category outside 0 to 2 gives an empty
     * list, and exceptions pass on to the caller.
     */
    public final List<Object> loadByTag(HashMap<String, Object> map) {
        ServerApi serverApi = new ServerApi();
        try {
            if (category == 0) {
                return serverApi.searchViewsByTag(map);
            } else if (category == 1) {
                return serverApi.searchBlocksByTag(map);
            } else if (category == 2) {
                return serverApi.searchMoreBlocksByTag(map);
            }
            return new ArrayList<>();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Starts a fresh search: clears every result list and the adapter, resets paging and runs
     * SearchLoadTask; offline, it only shows the network error layout and leaves the list as it
     * is.
     */
    public final void search() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // The pull-to-refresh spinner is stopped on both the online and offline paths.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            // isLoading is checked after the network test, so an offline call never blocks a later
            // one.
            if (isLoading) {
                return;
            }
            isLoading = true;
            networkErrorLayout.setVisibility(View.GONE);
            showLoading();
            recyclerView.removeAllViews();
            listLayout.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            items.clear();
            viewResults.clear();
            blockResults.clear();
            moreBlockResults.clear();
            adapter.notifyDataSetChanged();
            // Paging restarts so the next load-more request begins from the new first page.
            scrollLoader.reset();
            new SearchLoadTask(getApplicationContext()).execute();
        } else {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    // A leading '#' switches to a tag search.
    public final String parseKeyword(String keyword) {
        // keyword must be non-empty, since charAt(0) throws on an empty string; "#button" gives
        // "button" with searchType 1, while "button" comes back unchanged with searchType 0.
        if (keyword.charAt(0) != '#') {
            searchType = 0;
            return keyword;
        } else {
            searchType = 1;
            return keyword.substring(1);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public final void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.playAnimation();
    }

    public final void hideLoading() {
        loadingView.cancelAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Each call yields a new time-based signature.
     */
    public final void refreshSignature() {
        signature = new StringSignature(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * First-page load for all three categories at once, so one run fills viewResults, blockResults
     * and moreBlockResults.
     */
    public class SearchLoadTask extends ProgressTask {
        public List<Object> loadedViews;
        public List<Object> loadedBlocks;
        public List<Object> loadedMoreBlocks;

        public SearchLoadTask(Context context) {

            super(context);
            SearchResultActivity.this.addTask(this);
        }

        @Override
        public void onSuccess() {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            // isLoading is cleared on success and on failure, so retry and pull-to-refresh can
            // start a new search either way.
            isLoading = false;
            // A null or empty list leaves that category empty; showResults then shows the empty
            // layout if it is the selected one.
            if (loadedViews != null && loadedViews.size() > 0) {
                SearchResultActivity.this.viewResults.addAll(loadedViews);
            }
            if (loadedBlocks != null && loadedBlocks.size() > 0) {
                SearchResultActivity.this.blockResults.addAll(loadedBlocks);
            }
            if (loadedMoreBlocks != null && loadedMoreBlocks.size() > 0) {
                SearchResultActivity.this.moreBlockResults.addAll(loadedMoreBlocks);
            }
            SearchResultActivity.this.showResults();
        }

        @Override
        public void onFailure(String msg) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            isLoading = false;
            SearchResultActivity.this.hideLoading();
            String errorMessage = StringResolver.getInstance().getString(super.context, R.string.error_request_server);
            ToastUtil.makeText(super.context, errorMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * Always asks for rows from 0, rowUnit long, reusing one map for all three calls;
         * searchType from parseKeyword decides whether the text goes under query or tag_text.
         */
        @Override
        public void doWork() {
            ServerApi serverApi = new ServerApi();
            HashMap<String, Object> queryMap = new HashMap();
            int rowStart = 0;
            queryMap.put("row_start", rowStart);
            queryMap.put("row_unit", rowUnit);
            String query = SearchResultActivity.this.parseKeyword(keyword);
            if (searchType == 0) {
                queryMap.put("query", query);
                loadedViews = serverApi.searchViews(queryMap);
                loadedBlocks = serverApi.searchBlocks(queryMap);
                loadedMoreBlocks = serverApi.searchMoreBlocks(queryMap);
            } else if (searchType == 1) {
                queryMap.put("tag_text", query);
                loadedViews = serverApi.searchViewsByTag(queryMap);
                loadedBlocks = serverApi.searchBlocksByTag(queryMap);
                loadedMoreBlocks = serverApi.searchMoreBlocksByTag(queryMap);
            }
        }
    }



    /**
     * Passes the clicked row's shared_id to the view detail screen under REQUEST_VIEW, whose
     * RESULT_OK reruns search.
     */
    public final void openViewDetail() {
        HashMap<String, Object> itemMap = (HashMap) items.get(adapter.clickedPosition);
        int sharedId = MapValueReader.getInt(itemMap, "shared_id");
        Intent intent = new Intent(getApplicationContext(), SharedViewsDetailActivity.class);
        intent.putExtra("shared_id", sharedId);
        startActivityForResult(intent, REQUEST_VIEW);
    }

    /**
     * Same as openViewDetail, for the block detail screen under REQUEST_BLOCK.
     */
    public final void openBlockDetail() {
        HashMap<String, Object> itemMap = (HashMap) items.get(adapter.clickedPosition);
        int blockId = MapValueReader.getInt(itemMap, "shared_id");
        Intent intent = new Intent(getApplicationContext(), SharedBlocksDetailActivity.class);
        intent.putExtra("shared_id", blockId);
        startActivityForResult(intent, REQUEST_BLOCK);
    }

    /**
     * Same again, for the more-block detail screen under REQUEST_MORE_BLOCK.
     */
    public final void openMoreBlockDetail() {
        HashMap<String, Object> map = (HashMap) items.get(adapter.clickedPosition);
        int sharedId = MapValueReader.getInt(map, "shared_id");
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksDetailActivity.class);
        intent.putExtra("shared_id", sharedId);
        startActivityForResult(intent, REQUEST_MORE_BLOCK);
    }

    // Mode 0 shows the whole list, mode 1 reports the items added by the last page.
    public final void updateList(int mode) {
        // Modes other than 0 and 1 do nothing.
        if (mode != 0) {
            if (mode == 1) {
                loadMoreLayout.setVisibility(View.GONE);
                // Called straight from LoadMoreTask, loadedCount still holds the count from before
                // the page: 19 rows plus 6 new ones notifies 6 items from position 19.
                adapter.notifyItemRangeInserted(loadedCount, lastAddedCount);
            }
        } else {
            // Mode 0 ends the first load: loading animation off, list shown, whole adapter
            // refreshed.
            hideLoading();
            emptyLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan by shared_id that skips non-map entries such as ads; LoadMoreTask uses it to
     * drop rows the server returns again across pages, so each page costs rows times list size
     * lookups.
     */
    public boolean contains(List<Object> list, int sharedId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof HashMap) {
                HashMap item = (HashMap) list.get(i);
                int id = MapValueReader.getInt(item, "shared_id");
                if (sharedId == id) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation runs only when the caller set do_finish_anim.
        if (getIntent().getBooleanExtra("do_finish_anim", false)) {
            overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_out_bottom);
        }
    }
    /**
     * Both denial paths show the same retry snackbar.
     */
    public void onPermissionDeniedForGood() {
        showNetworkErrorSnackbar();
    }
    /**
     * Dismisses any open snackbar, then maps the request code to a detail screen; any other code
     * does nothing.
     */
    public void onPermissionGranted(int requestCode) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (requestCode == REQUEST_VIEW) {
            openViewDetail();
        } else if (requestCode == REQUEST_BLOCK) {
            openBlockDetail();
        } else if (requestCode == REQUEST_MORE_BLOCK) {
            openMoreBlockDetail();
        }
    }
    public void onPermissionDenied() {
        showNetworkErrorSnackbar();
    }
    /**
     * Opens this app's page in system settings; the result comes back through onActivityResult
     * with the same request code.
     */
    public void openAppSettings(int requestCode) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, requestCode);
    }
    // Screen height in dp, in units of 100dp.
    public final int getDisplayHeightUnits() {
        float heightPixels = (float) getResources().getDisplayMetrics().heightPixels;
        float density  = getResources().getDisplayMetrics().density;
        // The dp height is cut to an int before dividing, so the remainder is dropped: 1920px at
        // density 2.625 is 731dp, giving 7.
        return (int) (heightPixels / density) / 100;
    }

    /**
     * Copies the selected category into items and picks how the first page appears: at once when
     * ad-free, with an ad requested at slot 7 when there are more than 7 rows, otherwise through
     * loadFirstAd.
     */
    public final void showResults() {
        if (category == 0) {
            items.addAll(viewResults);
        } else if (category == 1) {
            items.addAll(blockResults);
        } else if (category == 2) {
            items.addAll(moreBlockResults);
        }
        // Both counters restart with each full search.
        loadedCount = 0;
        adPosition = 0;
        if (items.size() == 0) {
            hideLoading();
            emptyLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            // Set before any ad goes into items, so it counts result rows only and serves as the
            // next row_start.
            loadedCount = items.size();
            if (purchaseInfo.isAdFree()) {
                updateList(0);
            } else if (items.size() > 7) {
                adPosition = 7;
                loadNativeAd(7, 0);
            } else {
                loadFirstAd();
            }
        }
        // Each new result set starts at the top.
        recyclerView.scrollToPosition(0);
    }
    public void showNetworkErrorSnackbar() {
        // The snackbar stays until dismissed, is drawn half transparent, and its action is handled
        // by SearchResultSettingsListener.
        snackbar = Snackbar.make(coordinatorLayout, StringResolver.getInstance().getString(getApplicationContext(), R.string.common_error_no_inernet), Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setAlpha(0.5f);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.common_word_retry), new SearchResultSettingsListener(this));
        snackbar.show();
    }
    /**
     * Used when the first page has 7 rows or fewer; its listener gets only the ad, with no slot or
     * mode.
     */
    public final void loadFirstAd() {
        NativeAd nativeAd = new NativeAd(getApplicationContext(), AdConfig.AD_UNIT_IDS[3]);
        nativeAd.setAdListener(new SearchResultFirstAdListener(this, nativeAd));
        nativeAd.loadAd();
    }

    /**
     * Fetches the next page of the selected category only, starting at loadedCount, and appends
     * the rows whose shared_id is not yet in items.
     */
    public class LoadMoreTask extends ProgressTask {

        public List<Object> loadedResults;
        public LoadMoreTask(Context context) {

            super(context);
            SearchResultActivity.this.addTask(this);
        }

        @Override
        public void onSuccess() {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            // A null result leaves items and every counter unchanged.
            if (loadedResults == null) {
                return;
            }

            int addedCount = 0;
            for (int i = 0; i < loadedResults.size(); i++) {
                HashMap item = (HashMap) loadedResults.get(i);
                int id = MapValueReader.getInt(item, "shared_id");
                // Duplicates are skipped, so a page made only of known rows adds 0 and requests no
                // ad.
                if (!contains(items, id)) {
                    items.add(item);
                    addedCount++;
                }
            }

            // updateList(1) reads lastAddedCount, at once or once the ad request finishes, so it
            // must be set before either.
            lastAddedCount = addedCount;
            if (purchaseInfo.isAdFree()) {
                updateList(1);
            } else {
                // With new rows an ad is asked for 7 rows past the last slot; with none, only the
                // load-more footer is hidden.
                if (addedCount > 0) {
                    loadNativeAd(adPosition + 7, 1);
                } else {
                    loadMoreLayout.setVisibility(View.GONE);
                }
            }

            // Added after a direct updateList(1) call has run, so that call sees the old count as
            // its insert start.
            loadedCount += addedCount;
        }

        @Override
        public void onFailure(String msg) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            loadMoreLayout.setVisibility(View.GONE);
            String errorMessage = StringResolver.getInstance().getString(super.context, R.string.error_request_server);
            ToastUtil.makeText(super.context, errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            HashMap<String, Object> queryMap = new HashMap();
            // Continues where the fetched rows end; after a first page of 19 rows the next request
            // starts at 19.
            queryMap.put("row_start", loadedCount);
            queryMap.put("row_unit", rowUnit);
            String query = SearchResultActivity.this.parseKeyword(keyword);
            if (searchType == 0) {
                queryMap.put("query", query);
                loadedResults = loadByQuery(queryMap);
            } else if (searchType == 1) {
                queryMap.put("tag_text", query);
                loadedResults = loadByTag(queryMap);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The footer shows only when the rows so far fill at least one page, so a short first
            // page shows none.
            if (loadedCount >= rowUnit) {
                loadMoreLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the text-query endpoint for the current category; a category outside 0 to 2 gives an
     * empty list, and exceptions pass on to the caller.
     */
    public final List<Object> loadByQuery(HashMap<String, Object> map) {
        ServerApi serverApi = new ServerApi();
        try {
            if (category == 0) {
                return serverApi.searchViews(map);
            } else if (category == 1) {
                return serverApi.searchBlocks(map);
            } else if (category == 2) {
                return serverApi.searchMoreBlocks(map);
            }
            return new ArrayList<>();
        } catch (Exception e) {
            throw e;
        }
    }
}
