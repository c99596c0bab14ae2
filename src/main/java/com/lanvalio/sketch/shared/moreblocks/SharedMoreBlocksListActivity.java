/*
 * Shows shared "more blocks" from a server in a paged RecyclerView where block rows are mixed with
 * native ads. The first load starts in onPostCreate or refreshList with a FetchBlocksTask. Its
 * doWork builds row_start and row_unit params and calls fetchBlocks or fetchBlocksByQuery, which
 * choose an API call from showType, sortType and searchType. Its onSuccess appends the rows, and
 * updateListVisibility then shows the empty view, requests ads, or calls onLoadComplete(0). Later
 * pages come through LoadMoreBlocksTask, which skips duplicate shared_id rows and advances
 * rowStart. Request codes 455, 458, 467 and 472 link the clicks, menu, permission callbacks,
 * onAction and onActivityResult.
 */
package com.lanvalio.sketch.shared.moreblocks;

import a.a.a.ServerApi;
import a.a.a.ProgressTask;
import app.common.util.CountFormatter;
import app.common.util.MapValueReader;
import androidx.core.view.MenuItemCompat;
import app.common.util.MoreBlockItemClickListener;
import app.common.util.MoreBlocksQueryTextListener;
import app.common.util.MoreBlocksRefreshListener;
import app.common.util.MoreBlocksScrollListener;
import app.common.util.MoreBlocksSearchCloseListener;
import app.common.util.MoreBlocksSnackbarActionListener;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.List;

/**
 * Fields used here but not declared here, such as items, rowStart, rowUnit, adInsertPosition,
 * isLoading and the views, come from the superclass chain. This subclass adds the block-specific
 * fetching, binding and navigation.
 */
public class SharedMoreBlocksListActivity extends SharedCollectionListActivity {
    /**
     * Created in onCreate. openDetailActivity reads clickedPosition from this instance to find the
     * tapped entry.
     */
    public BlockAdapter adapter;

    /**
     * Holds no data of its own and reads the activity's items list directly. Each entry is either
     * a HashMap of block fields or a NativeAd, so every change to items must be followed by a
     * notify call, as refreshList and onLoadComplete do.
     */
    public class BlockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /** Position of the last clicked block, set by the item click listener. */
        public int clickedPosition = -1;

        /**
         * Holder for one block row. The card's click listener is given both this holder and the
         * adapter.
         */
        public class BlockViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;

            public TextView descView;

            public TextView aliasView;

            public TextView commentCountView;

            public TextView likeCountView;

            public TextView downCountView;

            public CardView cardView;

            /**
             * Views are looked up once per holder. The click listener is attached here rather than
             * in onBindViewHolder, so a recycled holder keeps a single listener.
             */
            public BlockViewHolder(View itemView) {
                super(itemView);
                this.cardView = (CardView) itemView.findViewById(R.id.view_card);
                this.nameView = (TextView) itemView.findViewById(R.id.view_name);
                this.descView = (TextView) itemView.findViewById(R.id.short_desc);
                this.aliasView = (TextView) itemView.findViewById(R.id.user_alias);
                this.likeCountView = (TextView) itemView.findViewById(R.id.like_cnt);
                this.commentCountView = (TextView) itemView.findViewById(R.id.comment_cnt);
                this.downCountView = (TextView) itemView.findViewById(R.id.down_cnt);
                this.cardView.setOnClickListener(new MoreBlockItemClickListener(this, BlockAdapter.this));
            }
        }

        public BlockAdapter() {
        }

        public int getItemCount() {
            // The count includes ad entries, so positions are list positions, not block numbers.
            return items.size();
        }

        // Native ads share the list with blocks and use view type 1
        public int getItemViewType(int position) {
            Object item = items.get(position);
            if (item instanceof NativeAd) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 1 gets a block row. AdViewHolder is an inner class of the
            // activity, so it is created through SharedMoreBlocksListActivity.this.new.
            if (viewType != 1) {
                return new BlockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_collection, parent, false));
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_collection_ad, parent, false);
            return SharedMoreBlocksListActivity.this.new AdViewHolder(view);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is worked out again from the item, so each cast below matches the
            // class of the entry at this position.
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                BlockViewHolder viewHolder = (BlockViewHolder) holder;
                // Each text field is read with MapValueReader. The three counts go through
                // CountFormatter before display.
                HashMap<String, Object> blockMap = (HashMap) items.get(position);
                String blockName = MapValueReader.getString(blockMap, "block_name");
                viewHolder.nameView.setText(blockName);
                String blockDesc = MapValueReader.getString(blockMap, "short_desc");
                viewHolder.descView.setText(blockDesc);
                String blockAlias = MapValueReader.getString(blockMap, "user_alias");
                viewHolder.aliasView.setText(blockAlias);
                String commentCnt = CountFormatter.format(MapValueReader.getInt(blockMap, "comment_cnt"));
                viewHolder.commentCountView.setText(commentCnt);
                String likeCnt = CountFormatter.format(MapValueReader.getInt(blockMap, "like_cnt"));
                viewHolder.likeCountView.setText(likeCnt);
                String downCnt = CountFormatter.format(MapValueReader.getInt(blockMap, "down_cnt"));
                viewHolder.downCountView.setText(downCnt);
            } else if (viewType == 1) {
                AdViewHolder adHolder = (AdViewHolder) holder;
                NativeAd ad = (NativeAd) items.get(position);
                bindNativeAd(ad, adHolder);
            }
        }
    }

    /**
     * Loads the first page. The constructor registers the task with addTask, and the caller starts
     * it with an empty Void array.
     */
    public class FetchBlocksTask extends ProgressTask {

        /**
         * Written by doWork and read by onSuccess. A null or empty result leaves items untouched.
         */
        public List<Object> result;

        public FetchBlocksTask(Context context) {
            super(context);
            SharedMoreBlocksListActivity.this.addTask(this);
        }

        @Override
        public void onSuccess() {
            if (SharedMoreBlocksListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedMoreBlocksListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            if (this.result != null && this.result.size() > 0) {
                SharedMoreBlocksListActivity.this.items.addAll(this.result);
            }
            // Runs even when nothing was added, so an empty first page still reaches the
            // empty-view branch.
            SharedMoreBlocksListActivity.this.updateListVisibility();
        }

        @Override
        public void onFailure(String message) {
            if (SharedMoreBlocksListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedMoreBlocksListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            // Clearing isLoading lets refreshList run again after a failed first load.
            SharedMoreBlocksListActivity.this.isLoading = false;
            SharedMoreBlocksListActivity.this.loadingView.setVisibility(View.GONE);
            // The toast uses the context stored by ProgressTask, reached through super.context.
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            // After refreshList has reset rowStart, row_start is 0, so this requests the first
            // rowUnit rows.
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", SharedMoreBlocksListActivity.this.rowStart);
            params.put("row_unit", SharedMoreBlocksListActivity.this.rowUnit);
            String searchQuery = SharedMoreBlocksListActivity.this.searchQuery;
            // A null or empty query uses the plain listing. Otherwise the query is normalized
            // first and sent through fetchBlocksByQuery.
            if (searchQuery == null || searchQuery.isEmpty()) {
                this.result = SharedMoreBlocksListActivity.this.fetchBlocks(params);
            } else {
                String query = SharedMoreBlocksListActivity.this.normalizeQuery(searchQuery);
                this.result = SharedMoreBlocksListActivity.this.fetchBlocksByQuery(params, query);
            }
        }
    }

    /**
     * Fetches the next page. It builds the request the same way FetchBlocksTask does, but merges
     * the rows into the existing list instead of starting from an empty one.
     */
    public class LoadMoreBlocksTask extends ProgressTask {

        public List<Object> result;

        public LoadMoreBlocksTask(Context context) {
            super(context);
            SharedMoreBlocksListActivity.this.addTask(this);
        }

        @Override
        public void onSuccess() {
            if (SharedMoreBlocksListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedMoreBlocksListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            // A null result leaves items, addedCount and rowStart as they were.
            List<Object> list = this.result;
            if (list != null) {
                int newItemCount = 0;
                for (int i = 0; i < list.size(); i++) {
                    // A row whose shared_id is already in items is skipped, so newItemCount can be
                    // smaller than the page. For example, a page of 20 with 3 already listed adds
                    // 17.
                    HashMap<String, Object> map = (HashMap<String, Object>) list.get(i);
                    int sharedId = MapValueReader.getInt(map, "shared_id");
                    if (!SharedMoreBlocksListActivity.this.containsSharedId(SharedMoreBlocksListActivity.this.items, sharedId)) {
                        SharedMoreBlocksListActivity.this.items.add(map);
                        newItemCount++;
                    }
                }
                // Ad-free users get the new rows directly. Otherwise an ad is requested 7 rows past
                // the current adInsertPosition, or the load-more view is hidden when nothing new
                // arrived. Both announce this page's count.
                SharedMoreBlocksListActivity.this.addedCount = newItemCount;
                if (SharedMoreBlocksListActivity.this.purchaseInfo.isAdFree()) {
                    SharedMoreBlocksListActivity.this.onLoadComplete(1);
                } else {
                    if (newItemCount > 0) {
                        SharedMoreBlocksListActivity.this.loadNativeAds(SharedMoreBlocksListActivity.this.adInsertPosition + 7, 1);
                    } else {
                        SharedMoreBlocksListActivity.this.loadMoreProgress.setVisibility(View.GONE);
                    }
                }
                // This runs after the branches above, so onLoadComplete(1) in the ad-free branch
                // still sees the old rowStart as the insertion start. For example, rowStart 40
                // with 17 new rows notifies the range starting at 40 for 17 items, and rowStart
                // then becomes 57.
                SharedMoreBlocksListActivity.this.rowStart += newItemCount;
            }
        }

        @Override
        public void onFailure(String message) {
            if (SharedMoreBlocksListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedMoreBlocksListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            SharedMoreBlocksListActivity.this.loadMoreProgress.setVisibility(View.GONE);
            ToastUtil.makeText(super.context, StringResolver.getInstance().getString(super.context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", SharedMoreBlocksListActivity.this.rowStart);
            params.put("row_unit", SharedMoreBlocksListActivity.this.rowUnit);
            String searchQuery = SharedMoreBlocksListActivity.this.searchQuery;
            if (searchQuery == null || searchQuery.isEmpty()) {
                this.result = SharedMoreBlocksListActivity.this.fetchBlocks(params);
            } else {
                String query = SharedMoreBlocksListActivity.this.normalizeQuery(searchQuery);
                this.result = SharedMoreBlocksListActivity.this.fetchBlocksByQuery(params, query);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner appears only once at least one full page has been counted. With rowUnit
            // 20, a rowStart of 0 to 19 shows nothing and a rowStart of 20 shows it.
            if (SharedMoreBlocksListActivity.this.rowStart >= SharedMoreBlocksListActivity.this.rowUnit) {
                SharedMoreBlocksListActivity.this.loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does a full reload. When offline it only stops the refresh indicator, hides the content and
     * shows noNetworkView, leaving items and the paging state unchanged.
     */
    public final void refreshList() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            if (this.swipeRefreshLayout.isRefreshing()) {
                this.swipeRefreshLayout.setRefreshing(false);
            }
            // Only one full reload may run at a time; isLoading is cleared again in
            // updateListVisibility or onLoadComplete(0).
            if (this.isLoading) {
                return;
            }
            this.isLoading = true;
            setContentVisibility(View.VISIBLE);
            this.noNetworkView.setVisibility(View.GONE);
            this.filterView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.VISIBLE);
            if (this.loadingAnimation != null && !this.loadingAnimation.isAnimating()) {
                this.loadingAnimation.playAnimation();
            }
            this.recyclerView.removeAllViews();
            this.listLayout.setVisibility(View.GONE);
            this.loadMoreProgress.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            // Both counters are zeroed so the new first page requests from row 0 and ad placement
            // starts over.
            this.rowStart = 0;
            this.adInsertPosition = 0;
            this.items.clear();
            // The adapter is notified right after clearing, so it does not keep the old item count
            // while the new fetch runs.
            this.recyclerView.getAdapter().notifyDataSetChanged();
            // The scroll listener keeps its own paging state, which must be reset together with
            // rowStart and adInsertPosition.
            this.scrollListener.reset();
            new FetchBlocksTask(getApplicationContext()).execute(new Void[0]);
            return;
        }
        if (this.swipeRefreshLayout.isRefreshing()) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        setContentVisibility(View.GONE);
        this.noNetworkView.setVisibility(View.VISIBLE);
    }

    public final void clearSearchFocusAndRefresh() {
        // Called when a sort tab changes while a query is active. searchView must already be set
        // by onCreateOptionsMenu.
        this.searchView.clearFocus();
        refreshList();
    }

    public final void openDetailActivity() {
        // Requires clickedPosition to point at a block map. An ad entry or the initial -1 would
        // not fit this cast and lookup. Request code 467 is matched again in onActivityResult to
        // trigger a refresh.
        HashMap<String, Object> blockMap = (HashMap) this.items.get(this.adapter.clickedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(blockMap, "shared_id"));
        startActivityForResult(intent, 467);
    }

    /**
     * Adds to the caller's params map. showType 1 sends the login session ids and asks for the
     * user's own blocks, and showType 2 sends userId. Any other showType picks by sortType: 0
     * recent, 1 recommended, and any other value popular.
     */
    public final List<Object> fetchBlocks(HashMap<String, Object> params) {
        ServerApi apiClient = new ServerApi();
        try {
            if (this.showType == 1) {
                params.put("login_id", this.loginSession.getLoginId());
                params.put("session_id", this.loginSession.getSessionId());
                return apiClient.getMyMoreBlocks(params);
            } else if (this.showType == 2) {
                params.put("user_id", this.userId);
                return apiClient.getUserMoreBlocks(params);
            } else if (this.sortType == 0) {
                return apiClient.getRecentMoreBlocks(params);
            } else {
                if (this.sortType == 1) {
                    return apiClient.getRecommendedMoreBlocks(params);
                }
                return apiClient.getPopularMoreBlocks(params);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * searchType 1 sends tag_text to the tag-search calls, routed like fetchBlocks. Any other
     * searchType adds "query" and reuses fetchBlocks. For example, searchType 0 with showType 2
     * sends query and user_id to getUserMoreBlocks.
     */
    public final List<Object> fetchBlocksByQuery(HashMap<String, Object> params, String query) {
        ServerApi apiClient = new ServerApi();
        try {
            if (this.searchType != 1) {
                params.put("query", query);
                return fetchBlocks(params);
            } else {
                params.put("tag_text", query);
                if (this.showType == 1) {
                    params.put("login_id", this.loginSession.getLoginId());
                    params.put("session_id", this.loginSession.getSessionId());
                    return apiClient.searchMyMoreBlocksByTag(params);
                } else if (this.showType == 2) {
                    params.put("user_id", this.userId);
                    return apiClient.searchUserMoreBlocksByTag(params);
                } else if (this.sortType == 0) {
                    return apiClient.searchRecentMoreBlocksByTag(params);
                } else {
                    if (this.sortType == 1) {
                        return apiClient.searchRecommendedMoreBlocksByTag(params);
                    }
                    return apiClient.searchPopularMoreBlocksByTag(params);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Opens another instance of this activity limited to show_type 1. When it returns RESULT_OK
     * with code 458, onActivityResult reloads this list.
     */
    public final void openMyMoreBlocks() {
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksListActivity.class);
        intent.putExtra("show_type", 1);
        startActivityForResult(intent, 458);
    }

    /**
     * Opened with FLAG_ACTIVITY_SINGLE_TOP. A RESULT_OK with code 455 reloads the list.
     */
    public final void openShareBlock() {
        Intent intent = new Intent(getApplicationContext(), ShareMoreBlockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 455);
    }

    /**
     * showType 0 gets the general title, 1 the own-list title, and 2 a title formatted with
     * userAlias. Any other value, such as 3, leaves the title unchanged.
     */
    public void setupActionBarTitle() {
        if (this.showType != 0) {
            if (this.showType == 1) {
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_more_block_list_title_mine));
            } else if (this.showType == 2) {
                getSupportActionBar().setTitle(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.shared_more_block_list_title_user, this.userAlias));
            }
        } else {
            getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_more_block_list_title));
        }
    }

    /**
     * Runs after the first page arrives. With no items it clears isLoading itself, and the filter
     * appears only for showType 0 or 3. Otherwise rowStart is set to items.size() so the next page
     * continues after the loaded rows. Then the list is either shown at once for ad-free users, or
     * ads are requested at position 7 when there are more than 7 items, or showLoadedList runs.
     * For example, 20 rows for a user who is not ad-free sets adInsertPosition to 7.
     */
    public final void updateListVisibility() {
        if (this.items.size() == 0) {
            this.loadingView.setVisibility(View.GONE);
            if (this.showType == 0 || this.showType == 3) {
                this.filterView.setVisibility(View.VISIBLE);
            }
            this.isLoading = false;
            this.emptyView.setVisibility(View.VISIBLE);
            this.listLayout.setVisibility(View.GONE);
        } else {
            this.rowStart = this.items.size();
            if (this.purchaseInfo.isAdFree()) {
                onLoadComplete(0);
            } else if (this.items.size() > 7) {
                this.adInsertPosition = 7;
                loadNativeAds(this.adInsertPosition, 0);
            } else {
                showLoadedList();
            }
        }
        // Runs in both branches, so each first load starts at the top.
        this.recyclerView.scrollToPosition(0);
    }

    @Override
    public void onAction(int requestCode, String loginId) {
        if (requestCode != 455) {
            if (requestCode != 458) {
                if (requestCode == 472) {
                    openBookmarkList(5);
                }
            } else {
                openMyMoreBlocks();
            }
        } else {
            openShareBlock();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // The condition reduces to a snackbar that is non-null and currently shown.
        if (!(this.snackbar == null || !this.snackbar.isShown() || this.snackbar == null)) {
            this.snackbar.dismiss();
        }
        // 455 goes on to requireLogin(455) and 467 opens the tapped block's detail. Other codes
        // get only the superclass handling.
        if (requestCode != 455) {
            if (requestCode == 467) {
                openDetailActivity();
            }
        } else {
            requireLogin(455);
        }
    }

    @Override
    public void openAppSettings(int requestCode) {
        // Opens the system app-details screen for this package. requestCode is passed through so
        // the result comes back to onActivityResult.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPermissionDenied() {
        // This and onPermissionDeniedForGood both lead to the same snackbar with its settings
        // action.
        showPermissionSnackbar();
    }

    @Override
    public void onPermissionDeniedForGood() {
        showPermissionSnackbar();
    }

    @Override
    public void onLoadComplete(int mode) {
        if (mode != 0) {
            this.loadMoreProgress.setVisibility(View.GONE);
            this.adapter.notifyItemRangeInserted(this.rowStart, this.addedCount);
            return;
        }
        this.isLoading = false;
        this.emptyView.setVisibility(View.GONE);
        if (this.showType == 0 || this.showType == 3) {
            this.filterView.setVisibility(View.VISIBLE);
        }
        this.listLayout.setVisibility(View.VISIBLE);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For 458 or 467, a RESULT_OK reloads and sets dataChanged. Here data is read without a
        // null check, so it must be supplied with that result. For 455, RESULT_OK reloads without
        // reading data.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 455) {
            if (requestCode == 458 || requestCode == 467) {
                if (resultCode == RESULT_OK) {
                    // Only a true flag is copied into this activity's own intent. A false or
                    // missing flag leaves the intent as it was.
                    if (data.getBooleanExtra("req_update_design_activity", false)) {
                        getIntent().putExtra("req_update_design_activity", true);
                    }
                    refreshList();
                    this.dataChanged = true;
                }
            }
        } else if (resultCode == RESULT_OK) {
            refreshList();
            this.dataChanged = true;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each sort tab sets sortType to 0, 1 or 2 and updates the filter views before reloading.
        // With an active query, the search focus is cleared first.
        switch (v.getId()) {
            case R.id.tv_recent:
                this.sortType = 0;
                updateFilterViews();
                if (this.searchQuery == null || this.searchQuery.isEmpty()) {
                    refreshList();
                    return;
                } else {
                    clearSearchFocusAndRefresh();
                    return;
                }
            case R.id.tv_recommended:
                this.sortType = 1;
                updateFilterViews();
                if (this.searchQuery == null || this.searchQuery.isEmpty()) {
                    refreshList();
                    return;
                } else {
                    clearSearchFocusAndRefresh();
                    return;
                }
            case R.id.tv_top_rated:
                this.sortType = 2;
                updateFilterViews();
                if (this.searchQuery == null || this.searchQuery.isEmpty()) {
                    refreshList();
                    return;
                } else {
                    clearSearchFocusAndRefresh();
                    return;
                }
            case R.id.btn_reload:
                refreshList();
                return;
            case R.id.fab_design_save:
                // requireLogin(455) runs only when checkPermission(455) returns true. Otherwise
                // nothing more happens here.
                if (checkPermission(455)) {
                    requireLogin(455);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Relies on super.onCreate having set up recyclerView, layoutManager, swipeRefreshLayout
        // and the header views, since they are used below without null checks.
        super.onCreate(savedInstanceState);
        setupActionBarTitle();
        // 0 selects the recent listing in fetchBlocks and fetchBlocksByQuery.
        this.sortType = 0;
        this.iconView.setImageResource(R.drawable.ic_collection_more_block);
        this.titleView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_more_block_list_header));
        this.swipeRefreshLayout.setOnRefreshListener(new MoreBlocksRefreshListener(this));
        // The scroll listener is built on layoutManager and kept in a field so refreshList can
        // reset its paging state.
        this.scrollListener = new MoreBlocksScrollListener(this, this.layoutManager);
        this.adapter = new BlockAdapter();
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // searchView is assigned only here, so code that clears its focus depends on the options
        // menu having been created.
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        this.searchView.setOnQueryTextListener(new MoreBlocksQueryTextListener(this));
        this.searchView.setOnCloseListener(new MoreBlocksSearchCloseListener(this));
        // The menu items R.id.action_add_view and R.id.menu_main_action_list are hidden when the list is already limited to
        // the signed-in user or to one user.
        if (this.showType == 1 || this.showType == 2) {
            menu.findItem(R.id.action_add_view).setVisible(false);
            menu.findItem(R.id.menu_main_action_list).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_view) {
            requireLogin(472);
        } else if (id == R.id.menu_main_action_list) {
            requireLogin(458);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // Set before the fetch, so refreshList returns early until this first load finishes or
            // fails.
            this.isLoading = true;
            this.noNetworkView.setVisibility(View.GONE);
            this.filterView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.VISIBLE);
            if (this.loadingAnimation != null && !this.loadingAnimation.isAnimating()) {
                this.loadingAnimation.playAnimation();
            }
            this.emptyView.setVisibility(View.GONE);
            this.listLayout.setVisibility(View.GONE);
            prepareAds();
            updateFilterViews();
            new FetchBlocksTask(getApplicationContext()).execute(new Void[0]);
        } else {
            setContentVisibility(View.GONE);
            this.noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPermissionSnackbar() {
        // The superclass must have created this.snackbar, which is then given an action that leads
        // to the settings screen.
        super.showPermissionSnackbar();
        this.snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_search_action_move_settings), new MoreBlocksSnackbarActionListener(this));
        this.snackbar.show();
    }

}
