/*
 * Shows shared views fetched from a server as a paged RecyclerView list, with native ad entries
 * mixed in among the rows. A first page is loaded by ViewsLoadTask from onPostCreate or
 * reloadViews, and later pages are appended by ViewsMoreTask. Both tasks choose an endpoint
 * through fetchViews or fetchViewsByQuery, based on showType, sortType, searchType and
 * searchQuery. The tasks, the adapter and the list-state methods all share the inherited items
 * list and the offsets rowStart, rowUnit, adInsertPosition and addedCount, plus the isLoading
 * flag. After a first page, updateListState decides whether rows are shown at once or native ads
 * are loaded first. onLoadComplete then tells the adapter what changed.
 */
package com.lanvalio.sketch.shared.views;

import app.common.util.CountFormatter;
import app.common.util.NetworkUtil;
import a.a.a.ProgressTask;
import sketch.core.util.RefreshListener;
import androidx.core.view.MenuItemCompat;
import sketch.core.util.SharedViewsScrollListener;
import sketch.core.util.QueryTextListener;
import sketch.core.util.SharedViewsSearchCloseListener;
import sketch.core.util.SharedViewsSettingsActionListener;
import sketch.core.util.CardClickListener;
import app.common.util.ToastUtil;
import a.a.a.ServerApi;
import app.common.util.StringResolver;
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

public class SharedViewsListActivity extends SharedCollectionListActivity {

    /**
     * Created in onCreate. onLoadComplete uses it to notify changes, and openViewDetail reads its
     * selectedIndex.
     */
    public ViewsAdapter viewAdapter;

    /**
     * Loads the first page into items. The constructor registers the task with the activity
     * through addTask. Results from doWork are kept in the results field until onSuccess or
     * onFailure runs.
     */
    public class ViewsLoadTask extends ProgressTask {
        public List<Object> results;

        public ViewsLoadTask(Context context) {
            super(context);
            SharedViewsListActivity.this.addTask(this);
        }

        @Override
        public void doWork() {
            // A new parameter map is built on each run. After reloadViews, rowStart is 0, so the
            // request starts at the top of the list.
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", SharedViewsListActivity.this.rowStart);
            params.put("row_unit", SharedViewsListActivity.this.rowUnit);
            // A null or empty query requests the plain listing. Any other query is normalized
            // first and goes through the search endpoints.
            if (SharedViewsListActivity.this.searchQuery == null || SharedViewsListActivity.this.searchQuery.isEmpty()) {
                this.results = SharedViewsListActivity.this.fetchViews(params);
            } else {
                this.results = SharedViewsListActivity.this.fetchViewsByQuery(params, SharedViewsListActivity.this.normalizeQuery(SharedViewsListActivity.this.searchQuery));
            }
        }

        @Override
        public void onSuccess() {
            // Stops the pull-to-refresh spinner if this load was started by a swipe.
            if (SharedViewsListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedViewsListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            // Null or empty results add nothing. updateListState still runs, so an empty items
            // list shows the empty view.
            if (this.results != null && this.results.size() > 0) {
                SharedViewsListActivity.this.items.addAll(this.results);
            }
            SharedViewsListActivity.this.updateListState();
        }

        @Override
        public void onFailure(String errorMessage) {
            // Nothing in items or rowStart changes on failure. Only the refresh spinner and the
            // loading view are hidden, and a retry toast is shown.
            if (SharedViewsListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedViewsListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            // Clearing isLoading lets a later reloadViews start again, since reloadViews does
            // nothing while this flag is set.
            SharedViewsListActivity.this.isLoading = false;
            SharedViewsListActivity.this.loadingView.setVisibility(View.GONE);
            ToastUtil.makeText(this.context, StringResolver.getInstance().getString(this.context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the next page from rowStart and appends only rows that are not listed yet. It then
     * either notifies the adapter directly or loads ads first.
     */
    public class ViewsMoreTask extends ProgressTask {
        public List<Object> results;

        public ViewsMoreTask(Context context) {
            super(context);
            SharedViewsListActivity.this.addTask(this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The load-more indicator appears only once the offset has reached at least one page.
            // For example, with rowUnit 10, rowStart 10 shows it and rowStart 4 does not.
            if (SharedViewsListActivity.this.rowStart >= SharedViewsListActivity.this.rowUnit) {
                SharedViewsListActivity.this.loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void doWork() {
            // The parameters and endpoint choice match ViewsLoadTask.doWork. Only the starting
            // offset differs, because rowStart has moved past the rows already shown.
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", SharedViewsListActivity.this.rowStart);
            params.put("row_unit", SharedViewsListActivity.this.rowUnit);
            if (SharedViewsListActivity.this.searchQuery == null || SharedViewsListActivity.this.searchQuery.isEmpty()) {
                this.results = SharedViewsListActivity.this.fetchViews(params);
            } else {
                this.results = SharedViewsListActivity.this.fetchViewsByQuery(params, SharedViewsListActivity.this.normalizeQuery(SharedViewsListActivity.this.searchQuery));
            }
        }

        @Override
        public void onSuccess() {
            if (SharedViewsListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedViewsListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            // A null result returns early, so items, addedCount and rowStart keep their previous
            // values.
            if (this.results == null) {
                return;
            }
            // Append only items whose shared id is not listed yet
            int count = 0;
            for (int i = 0; i < this.results.size(); i++) {
                // Each result is cast to a map. Its shared_id is checked against the current items
                // through containsSharedId before the row is appended.
                HashMap<String, Object> item = (HashMap<String, Object>) this.results.get(i);
                if (!SharedViewsListActivity.this.containsSharedId(SharedViewsListActivity.this.items, MapValueReader.getInt(item, "shared_id"))) {
                    SharedViewsListActivity.this.items.add(item);
                    count++;
                }
            }
            // addedCount is set for both branches, since onLoadComplete(1) reads it. A page that
            // adds nothing hides the load-more indicator instead of requesting ads.
            SharedViewsListActivity.this.addedCount = count;
            if (SharedViewsListActivity.this.purchaseInfo.isAdFree()) {
                // The ad-free path goes straight to onLoadComplete(1), which hides the indicator
                // and notifies the newly inserted range.
                SharedViewsListActivity.this.onLoadComplete(1);
            } else {
                if (SharedViewsListActivity.this.addedCount > 0) {
                    // The ad position is adInsertPosition + 7. After a first load of more than 7
                    // rows, adInsertPosition is 7, so this passes 14.
                    SharedViewsListActivity.this.loadNativeAds(SharedViewsListActivity.this.adInsertPosition + 7, 1);
                } else {
                    SharedViewsListActivity.this.loadMoreProgress.setVisibility(View.GONE);
                }
            }
            // rowStart advances by the number of rows actually appended, not by the page size, so
            // rows that were already listed do not move the offset. For example, a page of 10 with
            // 2 known shared ids adds 8 and moves rowStart by 8. It is advanced only after the
            // list update, so onLoadComplete(1) still reads the offset where the new rows
            // begin.
            SharedViewsListActivity.this.rowStart += count;
        }

        @Override
        public void onFailure(String errorMessage) {
            if (SharedViewsListActivity.this.swipeRefreshLayout.isRefreshing()) {
                SharedViewsListActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
            // The indicator is hidden and rowStart is left unchanged, so a retry asks for the same
            // offset again.
            SharedViewsListActivity.this.loadMoreProgress.setVisibility(View.GONE);
            ToastUtil.makeText(this.context, StringResolver.getInstance().getString(this.context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders every entry of items. NativeAd entries become ad rows, and all other entries are
     * treated as maps of view fields.
     */
    public class ViewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * -1 means no row has been chosen. openViewDetail uses this value as an index into items,
         * so it must hold a valid card position before that call.
         */
        public int selectedIndex = -1;

        public ViewsAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends on the runtime class of the entry: a NativeAd gives 1, and
            // anything else gives 0.
            return SharedViewsListActivity.this.items.get(position) instanceof NativeAd ? 1 : 0;
        }

        /**
         * Looks up the card's child views once per holder. The click listener receives both this
         * holder and the adapter.
         */
        public class ViewCardHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView viewNameText;
            public TextView shortDescText;
            public TextView userAliasText;
            public TextView likeCountText;
            public TextView commentCountText;
            public TextView downCountText;

            public ViewCardHolder(View itemView) {
                super(itemView);
                this.cardView = (CardView) itemView.findViewById(R.id.view_card);
                this.viewNameText = (TextView) itemView.findViewById(R.id.view_name);
                this.shortDescText = (TextView) itemView.findViewById(R.id.short_desc);
                this.userAliasText = (TextView) itemView.findViewById(R.id.user_alias);
                this.likeCountText = (TextView) itemView.findViewById(R.id.like_cnt);
                this.commentCountText = (TextView) itemView.findViewById(R.id.comment_cnt);
                this.downCountText = (TextView) itemView.findViewById(R.id.down_cnt);
                // The same listener object is attached for the life of the holder. It is not
                // replaced when the holder is bound to another position.
                this.cardView.setOnClickListener(new CardClickListener(this, ViewsAdapter.this));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type other than 1 gets the card layout, so type 0 and any unexpected value
            // both inflate a card.
            if (viewType != 1) {
                return new ViewCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_collection, parent, false));
            }
            // View type 1 holds a native ad
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_collection_ad, parent, false);
            // AdViewHolder is an inner class of the base activity, so it is created through the
            // enclosing instance.
            return SharedViewsListActivity.this.new AdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is decided the same way as in onCreateViewHolder, so each cast below
            // matches the holder that was created for that position.
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                ViewCardHolder vHolder = (ViewCardHolder) holder;
                HashMap<String, Object> item = (HashMap) SharedViewsListActivity.this.items.get(position);
                vHolder.viewNameText.setText(MapValueReader.getString(item, "view_name"));
                vHolder.shortDescText.setText(MapValueReader.getString(item, "short_desc"));
                vHolder.userAliasText.setText(MapValueReader.getString(item, "user_alias"));
                // Counts are read as ints from the map and formatted by CountFormatter before
                // display. Text fields are set as read.
                vHolder.commentCountText.setText(CountFormatter.format(MapValueReader.getInt(item, "comment_cnt")));
                vHolder.likeCountText.setText(CountFormatter.format(MapValueReader.getInt(item, "like_cnt")));
                vHolder.downCountText.setText(CountFormatter.format(MapValueReader.getInt(item, "down_cnt")));
            } else if (viewType == 1) {
                SharedViewsListActivity.this.bindNativeAd((NativeAd) SharedViewsListActivity.this.items.get(position), (SharedCollectionListActivity.AdViewHolder) holder);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes ad entries, because they live in the same items list as the view
            // rows.
            return SharedViewsListActivity.this.items.size();
        }
    }

    /**
     * Picks a listing endpoint and adds any extra keys to the caller's map. showType 1 sends
     * login_id and session_id for the user's own list, and showType 2 sends userId. Otherwise
     * sortType picks the endpoint: 0 gives recent, 1 gives recommended, and any other value gives
     * top rated. For example, showType 0 with sortType 2 calls getTopRatedViewList.
     */
    public final List<Object> fetchViews(HashMap<String, Object> params) {
        try {
            ServerApi api = new ServerApi();
            if (this.showType == 1) {
                params.put("login_id", this.loginSession.getLoginId());
                params.put("session_id", this.loginSession.getSessionId());
                return api.getMyViewList(params);
            } else if (this.showType == 2) {
                params.put("user_id", this.userId);
                return api.getUserViewList(params);
            } else if (this.sortType == 0) {
                return api.getRecentViewList(params);
            } else {
                if (this.sortType == 1) {
                    return api.getRecommendedViewList(params);
                }
                return api.getTopRatedViewList(params);
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged, so it reaches the calling task.
            throw e;
        }
    }

    /**
     * A searchType other than 1 adds the text under "query" and reuses fetchViews, so keyword
     * search goes to the plain listing endpoints. searchType 1 sends the text as tag_text and
     * follows the same showType and sortType branching through the ByTag endpoints.
     */
    public final List<Object> fetchViewsByQuery(HashMap<String, Object> params, String query) {
        try {
            ServerApi api = new ServerApi();
            if (this.searchType != 1) {
                params.put("query", query);
                return fetchViews(params);
            }
            params.put("tag_text", query);
            if (this.showType == 1) {
                params.put("login_id", this.loginSession.getLoginId());
                params.put("session_id", this.loginSession.getSessionId());
                return api.getMyViewListByTag(params);
            } else if (this.showType == 2) {
                params.put("user_id", this.userId);
                return api.getUserViewListByTag(params);
            } else if (this.sortType == 0) {
                return api.getRecentViewListByTag(params);
            } else {
                if (this.sortType == 1) {
                    return api.getRecommendedViewListByTag(params);
                }
                return api.getTopRatedViewListByTag(params);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onAction(int type, String target) {
        if (type == 456) {
            openSelfWithType();
        } else if (type == 472) {
            openBookmarkList(3);
        } else if (type == 453) {
            openShareView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 453 is the request code used by openShareView. A result that is not OK leaves the list
        // as it is.
        if (requestCode == 453) {
            // Only a successful result reloads the list and sets dataChanged.
            if (resultCode == RESULT_OK) {
                reloadViews();
                this.dataChanged = true;
            }
        } else if ((requestCode == 456 || requestCode == 465) && resultCode == RESULT_OK) {
            if (intent.getBooleanExtra("req_update_design_activity", false)) {
                getIntent().putExtra("req_update_design_activity", true);
            }
            reloadViews();
            this.dataChanged = true;
        }
    }

    @Override
    public void onPermissionGranted(int type) {
        super.onPermissionGranted(type);
        // Dismisses the permission snackbar shown by showPermissionSnackbar once the permission is
        // granted.
        if (this.snackbar != null && this.snackbar.isShown()) {
            this.snackbar.dismiss();
        }
        // 465 opens the detail screen for the selected row. 453 continues through requireLogin
        // with the same code.
        if (type == 465) {
            openViewDetail();
        } else if (type == 453) {
            requireLogin(453);
        }
    }

    @Override
    public void openAppSettings(int requestCode) {
        // Opens the system app-details settings for this package. Its result comes back to
        // onActivityResult under the given requestCode.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.fab_design_save:
                // When checkPermission(453) returns false, nothing more happens here.
                if (checkPermission(453)) {
                    requireLogin(453);
                    return;
                }
                return;
            // Each sort tab sets sortType and refreshes the filter views, then reloads from row 0.
            // With an active search, the search field loses focus before the reload.
            case R.id.tv_recent:
                this.sortType = 0;
                updateFilterViews();
                if (this.searchQuery == null || this.searchQuery.isEmpty()) {
                    reloadViews();
                    return;
                } else {
                    clearSearchFocusAndReload();
                    return;
                }
            case R.id.tv_recommended:
                this.sortType = 1;
                updateFilterViews();
                if (this.searchQuery == null || this.searchQuery.isEmpty()) {
                    reloadViews();
                    return;
                } else {
                    clearSearchFocusAndReload();
                    return;
                }
            case R.id.tv_top_rated:
                this.sortType = 2;
                updateFilterViews();
                if (this.searchQuery == null || this.searchQuery.isEmpty()) {
                    reloadViews();
                    return;
                } else {
                    clearSearchFocusAndReload();
                    return;
                }
            case R.id.btn_reload:
                reloadViews();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBarTitle();
        // The list starts sorted by recent.
        this.sortType = 0;
        this.iconView.setImageResource(R.drawable.ic_collection_view);
        this.titleView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_list_header));
        this.swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
        // The scroll listener gets the shared layoutManager. reloadViews later calls its reset
        // method.
        this.scrollListener = new SharedViewsScrollListener(this, this.layoutManager);
        this.viewAdapter = new ViewsAdapter();
        this.recyclerView.setAdapter(this.viewAdapter);
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a network, only the no-network view is shown and no load starts.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // isLoading is set before the task starts, so reloadViews ignores requests until this
            // first load finishes or fails.
            this.isLoading = true;
            this.noNetworkView.setVisibility(View.GONE);
            this.filterView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.VISIBLE);
            if (!(this.loadingAnimation == null || this.loadingAnimation.isAnimating())) {
                this.loadingAnimation.playAnimation();
            }
            this.emptyView.setVisibility(View.GONE);
            this.listLayout.setVisibility(View.GONE);
            // Ads are prepared before the first page loads, since updateListState may request
            // native ads as soon as rows arrive.
            prepareAds();
            updateFilterViews();
            new ViewsLoadTask(getApplicationContext()).execute(new Void[0]);
            return;
        }
        setContentVisibility(View.GONE);
        this.noNetworkView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        this.searchView.setOnQueryTextListener(new QueryTextListener(this));
        this.searchView.setOnCloseListener(new SharedViewsSearchCloseListener(this));
        // The user's own list and another user's list (showType 1 and 2) hide the add and list
        // actions.
        if (this.showType == 1 || this.showType == 2) {
            menu.findItem(R.id.action_add_view).setVisible(false);
            menu.findItem(R.id.menu_main_action_list).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both actions go through requireLogin with their codes. The super call still runs for
        // every item.
        if (itemId == R.id.action_add_view) {
            requireLogin(472);
        } else if (itemId == R.id.menu_main_action_list) {
            requireLogin(456);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionDenied() {
        // A single denial and a permanent denial both show the same snackbar.
        showPermissionSnackbar();
    }

    @Override
    public void onPermissionDeniedForGood() {
        showPermissionSnackbar();
    }

    @Override
    public void showPermissionSnackbar() {
        super.showPermissionSnackbar();
        // The snackbar action leads the user to the app settings screen.
        this.snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_search_action_move_settings), new SharedViewsSettingsActionListener(this));
        this.snackbar.show();
    }

    @Override
    public void onLoadComplete(int state) {
        // State 0 means a first page is ready: isLoading is cleared, the list is shown, and the
        // whole adapter is refreshed. Any other state is a load-more. There, rowStart still points
        // where the new rows begin, so 10 listed rows plus 8 added rows notify positions 10 to 17.
        if (state == 0) {
            this.isLoading = false;
            this.emptyView.setVisibility(View.GONE);
            // The filter bar is shown only for showType 0 and 3, the same rule used in
            // updateListState.
            if (this.showType == 0 || this.showType == 3) {
                this.filterView.setVisibility(View.VISIBLE);
            }
            this.listLayout.setVisibility(View.VISIBLE);
            this.viewAdapter.notifyDataSetChanged();
            return;
        }
        this.loadMoreProgress.setVisibility(View.GONE);
        this.viewAdapter.notifyItemRangeInserted(this.rowStart, this.addedCount);
    }

    /**
     * Runs after a first page. An empty list shows the empty view and clears isLoading. Otherwise
     * rowStart becomes the row count, so 10 rows make the next page start at 10. The list always
     * scrolls back to the top.
     */
    public final void updateListState() {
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
                // On the ad-free path, onLoadComplete(0) clears isLoading and shows all rows at
                // once.
                onLoadComplete(0);
            } else if (this.items.size() > 7) {
                // With more than 7 rows, adInsertPosition is fixed at 7, the same value passed to
                // loadNativeAds. Otherwise it is the full row count, e.g. 5 rows gives 5, and only
                // showLoadedList is called.
                this.adInsertPosition = 7;
                loadNativeAds(7, 0);
            } else {
                this.adInsertPosition = this.items.size();
                showLoadedList();
            }
        }
        this.recyclerView.scrollToPosition(0);
    }

    /**
     * With a network, this starts a full reload unless one is already running. Without one, it
     * shows the no-network view.
     */
    public final void reloadViews() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            if (this.swipeRefreshLayout.isRefreshing()) {
                this.swipeRefreshLayout.setRefreshing(false);
            }
            // isLoading blocks a second reload while one is in flight. It is cleared only by
            // onLoadComplete(0), the empty branch of updateListState and
            // ViewsLoadTask.onFailure.
            if (!this.isLoading) {
                this.isLoading = true;
                setContentVisibility(View.VISIBLE);
                this.noNetworkView.setVisibility(View.GONE);
                this.filterView.setVisibility(View.GONE);
                this.loadingView.setVisibility(View.VISIBLE);
                if (!(this.loadingAnimation == null || this.loadingAnimation.isAnimating())) {
                    this.loadingAnimation.playAnimation();
                }
                // items is cleared and the adapter is notified before the new task starts, so no
                // stale positions are bound. Resetting the scroll listener and the offsets makes
                // paging begin again from 0.
                this.recyclerView.removeAllViews();
                this.listLayout.setVisibility(View.GONE);
                this.loadMoreProgress.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
                this.rowStart = 0;
                this.adInsertPosition = 0;
                this.items.clear();
                this.recyclerView.getAdapter().notifyDataSetChanged();
                this.scrollListener.reset();
                new ViewsLoadTask(getApplicationContext()).execute(new Void[0]);
                return;
            }
            return;
        }
        // Even without a network, the refresh spinner is stopped so a swipe does not stay
        // spinning.
        if (this.swipeRefreshLayout.isRefreshing()) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        setContentVisibility(View.GONE);
        this.noNetworkView.setVisibility(View.VISIBLE);
    }

    /**
     * The search field loses focus first, then the list reloads with the current query.
     */
    public final void clearSearchFocusAndReload() {
        this.searchView.clearFocus();
        reloadViews();
    }

    /**
     * Sets the title by showType: 0 gives the generic title, 1 gives the user's own title, and 2
     * formats userAlias into the title. Any other value leaves the title unchanged.
     */
    public void setupActionBarTitle() {
        if (this.showType != 0) {
            if (this.showType != 1) {
                if (this.showType != 2) {
                    return;
                }
                getSupportActionBar().setTitle(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.shared_view_list_title_user, this.userAlias));
                return;
            } else {
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_list_title_mine));
                return;
            }
        }
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_view_list_title));
    }

    public final void openViewDetail() {
        // The entry at selectedIndex must be a map, not a NativeAd, for this cast to work. Its
        // shared_id is passed to the detail screen.
        HashMap<String, Object> item = (HashMap) this.items.get(this.viewAdapter.selectedIndex);
        Intent intent = new Intent(getApplicationContext(), SharedViewsDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 465);
    }

    public final void openShareView() {
        Intent intent = new Intent(getApplicationContext(), ShareViewActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP keeps a second copy of the share screen from stacking on top of
        // one already at the top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 453);
    }

    public final void openSelfWithType() {
        // Opens another instance of this activity with show_type 1. Its result returns under 456,
        // which reloads this list.
        Intent intent = new Intent(getApplicationContext(), SharedViewsListActivity.class);
        intent.putExtra("show_type", 1);
        startActivityForResult(intent, 456);
    }
}
