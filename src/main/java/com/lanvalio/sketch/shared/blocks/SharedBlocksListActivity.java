/*
 * Shows a paged, searchable list of shared blocks fetched from ServerApi, with native ads mixed
 * into the same items list. onPostCreate or reloadBlocks starts a RefreshTask. The task builds a
 * row_start/row_unit window and calls loadBlocks or searchBlocks. Its onSuccess fills items, and
 * updateListVisibility then picks the empty view, an ad request, or the finished list.
 * LoadMoreTask appends later pages, skips any shared_id already present, and advances rowStart by
 * the rows actually added. The state shared by these steps is items, rowStart, adInsertPosition,
 * addedCount and isLoading; child activities that return RESULT_OK trigger a full reload.
 */
package com.lanvalio.sketch.shared.blocks;

import app.common.util.BlockCardClickListener;
import androidx.core.view.MenuItemCompat;
import app.common.util.NetworkUtil;
import app.common.util.CountFormatter;
import app.common.util.PageLoader;
import a.a.a.ProgressTask;
import app.common.util.SharedBlocksQueryListener;
import app.common.util.SharedBlocksRefreshListener;
import app.common.util.SharedBlocksSettingsClickListener;
import app.common.util.ScrollListener;
import a.a.a.ServerApi;
import app.common.util.SearchViewCloseListener;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import app.common.util.MapValueReader;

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

public class SharedBlocksListActivity extends SharedCollectionListActivity {
    /**
     * Adapter over the inherited items list. openBlockDetail reads its selectedPosition to find
     * the row that was tapped.
     */
    public BlockAdapter blockAdapter;

    public final void openShareBlockActivity() {
        // Request code 454 is handled in onActivityResult, where RESULT_OK reloads from row 0.
        // FLAG_ACTIVITY_SINGLE_TOP reuses the share screen if it is already on top of the stack.
        startActivityForResult(new Intent(getApplicationContext(), ShareBlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 454);
    }

    /**
     * Fetches the first page. doWork stores the fetched list in blocks, then onSuccess appends it
     * to items and hands off to updateListVisibility.
     */
    public class RefreshTask extends ProgressTask {
        public List<Object> blocks;

        public RefreshTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void onSuccess() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A null or empty result leaves items unchanged. If items is empty,
            // updateListVisibility then shows the empty view and clears isLoading.
            if (blocks != null && blocks.size() > 0) {
                items.addAll(blocks);
            }
            updateListVisibility();
        }

        @Override
        public void onFailure(String message) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Clearing isLoading here lets a later reloadBlocks run. Without it, the guard in
            // reloadBlocks would block every retry after a failed first load.
            isLoading = false;
            loadingView.setVisibility(View.GONE);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            List<Object> list;
            HashMap<String, Object> params = new HashMap<>();
            // The window starts at rowStart, which reloadBlocks resets to 0. rowUnit rows are
            // asked for per page.
            params.put("row_start", rowStart);
            params.put("row_unit", rowUnit);
            // A null or empty query lists blocks. Any other text goes to searchBlocks after
            // normalizeQuery.
            if (searchQuery == null || searchQuery.isEmpty()) {
                list = loadBlocksFor(SharedBlocksListActivity.this, params);
            } else {
                list = searchBlocksFor(SharedBlocksListActivity.this, params, normalizeQuery(searchQuery));
            }
            blocks = list;
        }
    }

    /**
     * Fetches the page after rowStart and appends only rows whose shared_id is not yet in items.
     * It then either completes the insert directly or first requests ads.
     */
    public class LoadMoreTask extends ProgressTask {
        public List<Object> blocks;

        public LoadMoreTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void onSuccess() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A null result skips every step below. rowStart does not move and nothing is
            // inserted.
            if (blocks != null) {
                int added = 0;
                for (int i = 0; i < blocks.size(); i++) {
                    // Each element must be a HashMap, or the cast throws ClassCastException.
                    HashMap<String, Object> map = (HashMap<String, Object>) blocks.get(i);
                    int sharedId = MapValueReader.getInt(map, "shared_id");
                    // Duplicate check: if items holds shared_id 5 and 6 and the page returns 6 and
                    // 7, only 7 is added and added becomes 1.
                    if (!containsSharedId(items, sharedId)) {
                        items.add(map);
                        added++;
                    }
                }
                // onLoadComplete(1) reads addedCount to notify the adapter of exactly the inserted
                // range.
                addedCount = added;
                // Ad-free users skip ads. onLoadComplete(1) runs before rowStart moves, so the
                // inserted range starts at the old rowStart. With rowStart 20 and 3 rows added,
                // positions 20 to 22 are notified and rowStart then becomes 23.
                if ((getPagingHelper(SharedBlocksListActivity.this).isAdFree())) {
                    onLoadComplete(1);
                } else {
                    if (addedCount > 0) {
                        // The next ad slot is 7 rows past the last one, so adInsertPosition 7 asks
                        // for an ad at 14. Mode 1 marks this as a load-more insert, not a first
                        // page.
                        loadNativeAds(adInsertPosition + 7, 1);
                    } else {
                        // Nothing new arrived, so no ad is requested and only the footer progress
                        // is hidden.
                        loadMoreProgress.setVisibility(View.GONE);
                    }
                }
                // rowStart advances by the rows added, not by rowUnit. Skipped duplicates
                // therefore do not push the next window forward.
                rowStart += added;
            }
        }

        @Override
        public void onFailure(String message) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // rowStart is unchanged on failure, so the next load-more asks for the same window
            // again.
            loadMoreProgress.setVisibility(View.GONE);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void doWork() {
            List<Object> list;
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", rowStart);
            params.put("row_unit", rowUnit);
            if (searchQuery == null || searchQuery.isEmpty()) {
                list = loadBlocksFor(SharedBlocksListActivity.this, params);
            } else {
                list = searchBlocksFor(SharedBlocksListActivity.this, params, normalizeQuery(searchQuery));
            }
            blocks = list;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The footer progress shows only once at least one page is past. With rowUnit 20,
            // rowStart 20 shows it and rowStart 5 does not.
            if (rowStart >= rowUnit) {
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restarts paging from row 0 with the current sort and search settings. Without a network it
     * hides the content and shows noNetworkView, and starts no task.
     */
    public final void reloadBlocks() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Stops a second refresh while one is running. isLoading is cleared again by
            // updateListVisibility on an empty result, by onLoadComplete(0) or by a failed load.
            if (isLoading) {
                return;
            }
            isLoading = true;
            setContentVisibility(View.VISIBLE);
            noNetworkView.setVisibility(View.GONE);
            filterView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (loadingAnimation != null && !loadingAnimation.isAnimating()) {
                loadingAnimation.playAnimation();
            }
            // Items are cleared and the adapter notified before the new task starts, so old block
            // and ad rows are not bound against an empty list. scrollListener.reset restarts its
            // paging state for the new list.
            recyclerView.removeAllViews();
            listLayout.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Both counters go back to 0, so the first page is requested from row 0 and ad
            // placement starts over.
            rowStart = 0;
            adInsertPosition = 0;
            items.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            scrollListener.reset();
            new RefreshTask(getApplicationContext()).execute();
            return;
        }
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        setContentVisibility(View.GONE);
        noNetworkView.setVisibility(View.VISIBLE);
    }

    /**
     * Drops focus from the search field, then reloads using the searchQuery already set.
     */
    public final void clearSearchFocusAndReload() {
        searchView.clearFocus();
        reloadBlocks();
    }

    /**
     * Runs after the first page arrives. With 5 items it shows the list without ads. With 12
     * items, and ads enabled, it asks for an ad at position 7 in mode 0.
     */
    public final void updateListVisibility() {
        if (items.size() == 0) {
            loadingView.setVisibility(View.GONE);
            if (showType == 0 || showType == 3) {
                filterView.setVisibility(View.VISIBLE);
            }
            isLoading = false;
            emptyView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            // rowStart follows the number of rows now loaded, so the next LoadMoreTask asks for
            // rows after them.
            rowStart = items.size();
            if (purchaseInfo.isAdFree()) {
                onLoadComplete(0);
            } else {
                if (items.size() > 7) {
                    adInsertPosition = 7;
                    loadNativeAds(adInsertPosition, 0);
                } else {
                    showLoadedList();
                }
            }
        }
        // Runs in both branches, so a finished refresh always returns to the top of the list.
        recyclerView.scrollToPosition(0);
    }

    public final void startMyBlocksActivity() {
        // Opens this same screen with show_type 1 under request code 457. A RESULT_OK from it
        // reloads this list.
        startActivityForResult(new Intent(getApplicationContext(), SharedBlocksListActivity.class).putExtra("show_type", 1), 457);
    }

    /**
     * Only RESULT_OK reloads. Any other result code leaves the list untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 454:
                if (resultCode == RESULT_OK) {
                    reloadBlocks();
                    // dataChanged records that the list content changed after the reload.
                    dataChanged = true;
                    return;
                }
                return;
            case 457:
            case 466:
                if (resultCode == RESULT_OK) {
                    // The child's req_update_design_activity flag is copied onto this activity's
                    // own intent, so later readers of getIntent() see it.
                    if (data.getBooleanExtra("req_update_design_activity", false)) {
                        getIntent().putExtra("req_update_design_activity", true);
                    }
                    reloadBlocks();
                    dataChanged = true;
                    return;
                }
                return;
            default:
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The search view comes from the action_search menu item. Its query and close listeners
        // receive this activity.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SharedBlocksQueryListener(this));
        searchView.setOnCloseListener(new SearchViewCloseListener(this));
        // In own-blocks (1) and user-blocks (2) mode, the add and my-list menu items are hidden.
        if (showType == 1 || showType == 2) {
            menu.findItem(R.id.action_add_view).setVisible(false);
            menu.findItem(R.id.menu_main_action_list).setVisible(false);
        }
        return true;
    }

    @Override
    public void onAction(int requestCode, String loginId) {
        // Dispatches by request code. These are the same codes this class passes to requireLogin:
        // 454 share, 457 own blocks, 472 bookmark list 4.
        switch (requestCode) {
            case 454:
                openShareBlockActivity();
                return;
            case 457:
                startMyBlocksActivity();
                return;
            case 472:
                openBookmarkList(4);
                return;
            default:
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_reload:
                reloadBlocks();
                return;
            case R.id.fab_design_save:
                // When checkPermission returns false nothing more happens here. If the permission
                // is later granted, onPermissionGranted(454) calls requireLogin(454) itself.
                if (checkPermission(454)) {
                    requireLogin(454);
                    return;
                }
                return;
            // Each filter button sets sortType (0 all, 1 recent, 2 popular, as chosen in
            // loadBlocks) and then reloads from row 0.
            case R.id.tv_recent:
                sortType = 0;
                updateFilterViews();
                // With an active search, focus is cleared first and the reload keeps the query.
                // Otherwise a plain reload runs.
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchFocusAndReload();
                    return;
                } else {
                    reloadBlocks();
                    return;
                }
            case R.id.tv_recommended:
                sortType = 1;
                updateFilterViews();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchFocusAndReload();
                    return;
                } else {
                    reloadBlocks();
                    return;
                }
            case R.id.tv_top_rated:
                sortType = 2;
                updateFilterViews();
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    clearSearchFocusAndReload();
                    return;
                } else {
                    reloadBlocks();
                    return;
                }
            default:
        }
    }

    public void setActionBarTitle() {
        // Each showType picks a title. showType 2 formats userAlias into it, and any other value
        // leaves the title unchanged.
        switch (showType) {
            case 0:
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_list_title));
                return;
            case 1:
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_list_title_mine));
                return;
            case 2:
                getSupportActionBar().setTitle(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.shared_block_list_title_user, userAlias));
                return;
            default:
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActionBarTitle();
        // The list starts with sortType 0 before the first load in onPostCreate.
        sortType = 0;
        iconView.setImageResource(R.drawable.ic_block_collection);
        titleView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_block_list_header));
        swipeRefreshLayout.setOnRefreshListener(new SharedBlocksRefreshListener(this));
        // The scroll listener is built on the inherited layoutManager and kept in scrollListener
        // so reloadBlocks can reset it.
        scrollListener = new ScrollListener(this, layoutManager);
        blockAdapter = new BlockAdapter();
        recyclerView.setAdapter(blockAdapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // A permission snackbar still showing is dismissed before the granted request is handled.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        switch (requestCode) {
            case 454:
                requireLogin(454);
                return;
            // 466 is the permission request raised before a block's detail opens. Once granted, the
            // detail opens for the row in selectedPosition.
            case 466:
                openBlockDetail();
                return;
            default:
        }
    }

    @Override
    public void onLoadComplete(int mode) {
        // Mode 0 ends a first-page load: it clears isLoading, shows the list and filters, and
        // redraws everything. Any other mode, such as 1 from LoadMoreTask, hides the footer
        // progress and notifies only addedCount rows starting at rowStart.
        switch (mode) {
            case 0:
                isLoading = false;
                emptyView.setVisibility(View.GONE);
                if (showType == 0 || showType == 3) {
                    filterView.setVisibility(View.VISIBLE);
                }
                listLayout.setVisibility(View.VISIBLE);
                blockAdapter.notifyDataSetChanged();
                return;
            default:
                loadMoreProgress.setVisibility(View.GONE);
                blockAdapter.notifyItemRangeInserted(rowStart, addedCount);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both items first go through requireLogin with codes 472 and 457, which onAction maps.
        // The event is still passed to super afterwards.
        switch (menuItem.getItemId()) {
            case R.id.action_add_view:
                requireLogin(472);
                break;
            case R.id.menu_main_action_list:
                requireLogin(457);
                break;
            default:
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPermissionDenied() {
        // Denied and permanently denied permissions both get the same snackbar, whose action leads
        // to the app settings.
        showPermissionSnackbar();
    }

    /**
     * Opens the system details page for this app. The result returns under requestCode.
     */
    @Override
    public void openAppSettings(int requestCode) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPermissionDeniedForGood() {
        showPermissionSnackbar();
    }

    /**
     * Does the initial load. Unlike reloadBlocks, it does not clear items or reset counters. It
     * also calls prepareAds and updateFilterViews before the first RefreshTask, and sets isLoading
     * without checking it.
     */
    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            isLoading = true;
            noNetworkView.setVisibility(View.GONE);
            filterView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (loadingAnimation != null && !loadingAnimation.isAnimating()) {
                loadingAnimation.playAnimation();
            }
            emptyView.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            prepareAds();
            updateFilterViews();
            new RefreshTask(getApplicationContext()).execute();
            return;
        }
        // Without a network no task starts. The btn_reload click runs reloadBlocks to try again.
        setContentVisibility(View.GONE);
        noNetworkView.setVisibility(View.VISIBLE);
    }

    /**
     * Exposes purchaseInfo as a PageLoader. LoadMoreTask uses it to check isAdFree.
     */
    public static PageLoader getPagingHelper(SharedBlocksListActivity sharedBlocksListActivity) {
        return sharedBlocksListActivity.purchaseInfo;
    }

    public class BlockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * -1 until a row is selected. openBlockDetail uses it as an index into items, so it must
         * hold a valid position before that runs.
         */
        public int selectedPosition = -1;

        public BlockAdapter() {
        }

        public class BlockViewHolder extends RecyclerView.ViewHolder {
            public TextView blockName;
            public CardView cardView;
            public TextView commentCount;
            public TextView downCount;
            public TextView shortDesc;
            public TextView likeCount;
            public TextView userAlias;

            public BlockViewHolder(View view) {
                super(view);
                this.cardView = view.findViewById(R.id.view_card);
                this.blockName = view.findViewById(R.id.view_name);
                this.shortDesc = view.findViewById(R.id.short_desc);
                this.userAlias = view.findViewById(R.id.user_alias);
                this.likeCount = view.findViewById(R.id.like_cnt);
                this.commentCount = view.findViewById(R.id.comment_cnt);
                this.downCount = view.findViewById(R.id.down_cnt);
                // The click listener receives both this holder and the adapter.
                this.cardView.setOnClickListener(new BlockCardClickListener(this, BlockAdapter.this));
            }
        }

        /**
         * Type 1 rows hold a NativeAd. Every other row is read as a block map, with its counts
         * formatted by CountFormatter.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int itemViewType = getItemViewType(position);
            // getItemViewType only returns 0 or 1, so the return here binds ad rows and nothing
            // else.
            if (itemViewType != 0) {
                if (itemViewType == 1) {
                    SharedCollectionListActivity.AdViewHolder adHolder = (SharedCollectionListActivity.AdViewHolder) viewHolder;
                    NativeAd nativeAd = (NativeAd) items.get(position);
                    bindNativeAd(nativeAd, adHolder);
                }
                return;
            }
            BlockViewHolder holder = (BlockViewHolder) viewHolder;
            HashMap<String, Object> map = (HashMap<String, Object>) items.get(position);
            holder.blockName.setText(MapValueReader.getString(map, "block_name"));
            String shortDescText = MapValueReader.getString(map, "short_desc");
            holder.shortDesc.setText(shortDescText);
            String userAliasText = MapValueReader.getString(map, "user_alias");
            holder.userAlias.setText(userAliasText);
            holder.commentCount.setText(CountFormatter.format(MapValueReader.getInt(map, "comment_cnt")));
            holder.likeCount.setText(CountFormatter.format(MapValueReader.getInt(map, "like_cnt")));
            holder.downCount.setText(CountFormatter.format(MapValueReader.getInt(map, "down_cnt")));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    // Native ad row
                    return SharedBlocksListActivity.this.new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_collection_ad, parent, false));
                default:
                    return new BlockViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_collection, parent, false));
            }
        }

        @Override
        public int getItemCount() {
            // The count includes ad rows, because ads and blocks share the items list.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks a NativeAd element and type 0 anything else. onCreateViewHolder and
            // onBindViewHolder rely on the same two values.
            return !(items.get(position) instanceof NativeAd) ? 0 : 1;
        }
    }

    @Override
    public void showPermissionSnackbar() {
        super.showPermissionSnackbar();
        // The snackbar is created by super. This adds an action that opens the app settings
        // through SharedBlocksSettingsClickListener.
        snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_search_action_move_settings), new SharedBlocksSettingsClickListener(this));
        snackbar.show();
    }

    /**
     * Static forwarder. RefreshTask and LoadMoreTask fetch through this method and loadBlocksFor,
     * and the forwarders below have the same shape.
     */
    public static List searchBlocksFor(SharedBlocksListActivity activity, HashMap params, String query) {
        return activity.searchBlocks(params, query);
    }

    public static List loadBlocksFor(SharedBlocksListActivity activity, HashMap params) {
        return activity.loadBlocks(params);
    }

    public static void updateListStateFor(SharedBlocksListActivity activity) {
        activity.updateListVisibility();
    }

    public static void openBlockDetailFor(SharedBlocksListActivity activity) {
        activity.openBlockDetail();
    }

    public static void clearSearchFocusAndReloadFor(SharedBlocksListActivity activity) {
        activity.clearSearchFocusAndReload();
    }

    public static void reloadBlocksFor(SharedBlocksListActivity activity) {
        activity.reloadBlocks();
    }

    /**
     * Mutates params before the call. searchType 1 runs a tag search. Any other searchType adds
     * the text as "query" and reuses loadBlocks, which picks its endpoint by showType and
     * sortType.
     */
    public final List<Object> searchBlocks(HashMap<String, Object> params, String query) {
        List<Object> list;
        ServerApi serverApi = new ServerApi();
        try {
            if (searchType == 1) {
                params.put("tag_text", query);
                // showType takes precedence over sortType. For own or a user's blocks,
                // sortType is ignored.
                if (showType == 1) {
                    // The own-blocks tag search needs the logged-in session's login_id and
                    // session_id.
                    params.put("login_id", loginSession.getLoginId());
                    params.put("session_id", loginSession.getSessionId());
                    list = serverApi.searchMyBlocksByTag(params);
                } else if (showType == 2) {
                    params.put("user_id", userId);
                    list = serverApi.searchUserBlocksByTag(params);
                } else if (sortType == 0) {
                    list = serverApi.searchAllBlocksByTag(params);
                } else if (sortType == 1) {
                    list = serverApi.searchRecentBlocksByTag(params);
                } else {
                    list = serverApi.searchPopularBlocksByTag(params);
                }
            } else {
                // A non-tag search adds a query key to params and goes through loadBlocks' choice
                // of listing.
                params.put("query", query);
                list = loadBlocks(params);
            }
            return list;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Chooses the source by showType, then by sortType. Own blocks (1) need the session's
     * login_id and session_id, a user's blocks (2) need userId, and any sortType above 1 falls
     * to popular.
     */
    public final List<Object> loadBlocks(HashMap<String, Object> params) {
        List<Object> list;
        ServerApi dataSource = new ServerApi();
        try {
            if (showType == 1) {
                params.put("login_id", loginSession.getLoginId());
                params.put("session_id", loginSession.getSessionId());
                list = dataSource.getMyBlocks(params);
            } else if (showType == 2) {
                params.put("user_id", userId);
                list = dataSource.getUserBlocks(params);
            } else if (sortType == 0) {
                list = dataSource.getAllBlocks(params);
            } else if (sortType == 1) {
                list = dataSource.getRecentBlocks(params);
            } else {
                list = dataSource.getPopularBlocks(params);
            }
            return list;
        } catch (Exception e) {
            throw e;
        }
    }

    public final void openBlockDetail() {
        // Reads the row at selectedPosition as a block map and passes its shared_id. The detail
        // opens under request code 466, and a RESULT_OK from it reloads this list.
        HashMap<String, Object> block = (HashMap<String, Object>) items.get(blockAdapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(block, "shared_id"));
        startActivityForResult(intent, 466);
    }
}
