/*
 * Shows the signed-in user's bookmarked shared views, blocks or more blocks in a paged list,
 * choosing the kind from the collection_num extra (3, 4 or 5). ReloadTask fetches the first page
 * and LoadMoreTask appends later pages. Both go through fetchList or fetchSearchList, which pick
 * the server call by collectionNum and, when a query is set, by searchType. Fetched rows and
 * native ads share the inherited items list, which BookmarkAdapter draws as two view types. The
 * fields rowStart, adInsertPosition, addedCount and isLoading carry paging state between the tasks
 * and onLoadComplete. Detail screens open from onPermissionGranted with request codes 465 to 467,
 * and a RESULT_OK for those codes reloads the list.
 */
package com.lanvalio.sketch.shared;

import app.common.util.MapValueReader;
import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.util.CloseListener;
import app.common.util.CountFormatter;
import app.common.util.ItemClickListener;
import app.common.util.StringResolver;
import androidx.core.view.MenuItemCompat;
import app.common.util.NetworkUtil;
import app.common.util.QueryListener;
import app.common.util.RefreshListener;
import app.common.util.BookmarkSettingsListener;
import app.common.util.ScrollListener;
import app.common.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.shared.blocks.SharedBlocksDetailActivity;
import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksDetailActivity;
import com.lanvalio.sketch.shared.views.SharedViewsDetailActivity;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharedCollectionBookmarkListActivity extends SharedCollectionListActivity {
    public BookmarkAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to 3, so the screen shows bookmarked views unless told
        // otherwise; setActionBarTitle and fetchList both branch on this value.
        collectionNum = getIntent().getIntExtra("collection_num", 3);
        iconView.setImageResource(R.drawable.ic_bookmark_empty);
        titleView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.bookmark_empty_message));
        setActionBarTitle();
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
        scrollListener = new ScrollListener(this, layoutManager);
        setFilterVisibility(View.GONE);
        // The list layout's share button has no job on the bookmark list.
        findViewById(R.id.fab_design_save).setVisibility(View.GONE);
        // The adapter must exist before the first load, because onLoadComplete and refreshList
        // notify it.
        adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first page is fetched here rather than in onCreate. isLoading is set before the task
        // starts so refreshList returns early while this load is still running.
        if(NetworkUtil.isNetworkAvailable(getApplicationContext())){
            isLoading = true;
            noNetworkView.setVisibility(View.GONE);
            filterView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if(loadingAnimation != null && !loadingAnimation.isAnimating()){
                loadingAnimation.playAnimation();
            }
            emptyView.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            // Ads are prepared before the first page arrives, since updateListState may call
            // loadNativeAds as soon as the rows are in.
            prepareAds();
            new ReloadTask(getApplicationContext()).execute();
        } else{
            noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new QueryListener(this));
        searchView.setOnCloseListener(new CloseListener(this));
        // Only search stays usable on this screen; the add and list actions inherited from the
        // parent menu are hidden.
        menu.findItem(R.id.action_add_view).setVisible(false);
        menu.findItem(R.id.menu_main_action_list).setVisible(false);
        return true;
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        if (v.getId() == R.id.btn_reload){
            refreshList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These codes are shared by the detail screens and by openAppSettings, so returning from
        // either with RESULT_OK reloads the bookmarks. A bookmark removed on a detail screen then
        // drops out of the list.
        switch (requestCode) {
            case 465:
            case 466:
            case 467:
                if (resultCode == RESULT_OK) {
                    refreshList();
                }
                break;
        }
    }

    @Override
    public void onPermissionDenied() {
        showPermissionSnackbar();
    }

    @Override
    public void onPermissionDeniedForGood() {
        showPermissionSnackbar();
    }

    // Mode 0 refreshes the whole list, any other mode appends the newly loaded rows
    @Override
    public void onLoadComplete(int mode) {
        // The full-refresh path is the one place that clears isLoading after a successful
        // non-empty first load.
        if (mode == 0) {
            isLoading = false;
            emptyView.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            loadMoreProgress.setVisibility(View.GONE);
            // notifyItemRangeInserted uses rowStart as the first new index. LoadMoreTask advances
            // rowStart only after calling this on the ad-free path, so it still holds the page's
            // starting offset there.
            adapter.notifyItemRangeInserted(rowStart, addedCount);
        }
    }

    @Override
    public void showPermissionSnackbar() {
        super.showPermissionSnackbar();
        snackbar.setAction(
                StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_search_action_move_settings),
                new BookmarkSettingsListener(this));
        snackbar.show();
    }

    public void setActionBarTitle() {
        // Any collectionNum other than 3, 4 or 5 leaves the action bar title unchanged.
        switch (collectionNum) {
            case 3:
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.bookmark_title_views));
                break;
            case 4:
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.bookmark_title_blocks));
                break;
            case 5:
                getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.bookmark_title_more_blocks));
                break;
        }
    }

    // Request codes: 465 views, 466 blocks, 467 more blocks
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        switch (requestCode) {
            case 466:
                startBlocksDetail();
                break;
            case 465:
                startViewsDetail();
                break;
            case 467:
                startMoreBlocksDetail();
                break;
        }
    }

    @Override
    public void openAppSettings(int requestCode) {
        // Opens the system app-details screen for this package through a "package:<name>" URI.
        // Because it is started for a result with the caller's request code, the return lands in
        // onActivityResult.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        StringBuilder uri = new StringBuilder();
        uri.append("package:");
        uri.append(getApplicationContext().getPackageName());
        intent.setData(Uri.parse(uri.toString()));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Resets paging state and refetches page one. It is a no-op while a load is already running,
     * but even then it stops the swipe spinner first so the spinner never stays stuck.
     */
    public final void refreshList() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (isLoading) {
                return;
            }
            isLoading = true;
            noNetworkView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            if (loadingAnimation != null && !loadingAnimation.isAnimating()) {
                loadingAnimation.playAnimation();
            }
            // All views, rows and paging counters are cleared before the new task, so ReloadTask
            // starts again at row_start 0 with no ads placed.
            recyclerView.removeAllViews();
            listLayout.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            rowStart = 0;
            adInsertPosition = 0;
            items.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            // The scroll listener is reset so it can request further pages again after the list
            // shrinks to zero.
            scrollListener.reset();
            new ReloadTask
                    (getApplicationContext()).execute();
        } else {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    public final void clearFocusAndReload() {
        searchView.clearFocus();
        refreshList();
    }

    /**
     * Runs after the first page has loaded and chooses how the list is shown. For example, with 12
     * rows and ads enabled, rowStart becomes 12 and ads are requested for position 7. With 5 rows
     * there is no ad slot, so showLoadedList runs. When ads are off, all rows go straight to
     * onLoadComplete(0).
     */
    public final void updateListState() {
        // With no rows, isLoading is cleared here because onLoadComplete is never reached on this
        // path.
        if (items.size() == 0) {
            isLoading = false;
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else{
            // rowStart becomes the offset of the next page, so LoadMoreTask continues after the
            // rows just loaded.
            rowStart = items.size();
            if (purchaseInfo.isAdFree()) {
                onLoadComplete(0);
            }
            else if (items.size() > 7) {
                adInsertPosition = 7;
                loadNativeAds(7, 0);
            }
            else {
                showLoadedList();
            }
        }
        // The list jumps back to the top after every reload, including reloads caused by search.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Expects adapter.selectedPosition to index a bookmark map, not an ad row or -1. The item's
     * shared_id is handed to the detail screen.
     */
    public final void startBlocksDetail(){
        HashMap<String, Object> item = (HashMap)items.get(adapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 466);
    }

    public final void startViewsDetail(){
        HashMap<String, Object> item = (HashMap)items.get(adapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedViewsDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 465);
    }

    public final void startMoreBlocksDetail(){
        HashMap<String, Object> item = (HashMap)items.get(adapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 467);
    }

    /**
     * Returns the first page for the current collection. Any collectionNum outside 3 to 5 gives an
     * empty list, which updateListState shows as the empty state.
     */
    public final List<Object> fetchList(HashMap<String, Object> params) {
        ServerApi bookmarkApi = new ServerApi();
        try {
            if (collectionNum == 3) {
                return bookmarkApi.getBookmarkedViews(params);
            }
            else if (collectionNum == 4) {
                return bookmarkApi.getBookmarkedBlocks(params);
            }
            else if (collectionNum == 5) {
                return bookmarkApi.getBookmarkedMoreBlocks(params);
            }
        }
        catch (Exception e) {
            throw e;
        }
        return new ArrayList();
    }

    /**
     * Uses one of two search modes. With searchType 0 the text is sent as a "query" parameter to
     * the normal bookmark listing. Any other searchType sends it as "tag_text" to the matching
     * search call. The params map is changed in place before either request.
     */
    public final List<Object> fetchSearchList(HashMap<String, Object> params, String queryText) {
        ServerApi bookmarkApi = new ServerApi();
        try {
            if (searchType == 0) {
                params.put("query", queryText);
                return this.fetchList(params);
            }
            params.put("tag_text", queryText);
            if (collectionNum == 3) {
                return bookmarkApi.searchBookmarkedViews(params);
            }
            else if (collectionNum == 4) {
                return bookmarkApi.searchBookmarkedBlocks(params);
            }
            else if (collectionNum == 5) {
                return bookmarkApi.searchBookmarkedMoreBlocks(params);
            }
        }
        catch (Exception e) {
            throw e;
        }
        return new ArrayList();
    }

    public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts at -1, meaning no row is selected; the start*Detail methods read it.
         */
        public int selectedPosition;

        public BookmarkAdapter() {
            super();
            selectedPosition = -1;
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Native ads are mixed into items with the bookmark maps, so each position is classed
            // by its runtime type: 1 for an ad, 0 for a bookmark.
            return (items.get(position) instanceof NativeAd) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.item_shared_collection_ad, viewGroup, false);
                return new AdViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.item_shared_collection_bookmark, viewGroup, false);
                return new BookmarkViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int currentIdx) {
            // The view type is worked out again here so each holder is cast to the class
            // onCreateViewHolder made for that type.
            int viewType = getItemViewType(currentIdx);
            if (viewType == 0) {
                BookmarkViewHolder holder = (BookmarkViewHolder) viewHolder;
                HashMap<String, Object> item = (HashMap) items.get(currentIdx);
                holder.titleView.setText(getItemTitle(item));
                String descriptionText = MapValueReader.getString(item, "short_desc");
                holder.descView.setText(descriptionText);
                String aliasText = MapValueReader.getString(item, "user_alias");
                holder.aliasView.setText(aliasText);
                // Server counts go through CountFormatter before display instead of being shown as
                // raw integers.
                holder.commentCountView.setText(CountFormatter.format(MapValueReader.getInt(item, "comment_cnt")));
                holder.likeCountView.setText(CountFormatter.format(MapValueReader.getInt(item, "like_cnt")));
                holder.downCountView.setText(CountFormatter.format(MapValueReader.getInt(item, "down_cnt")));
            } else if (viewType == 1) {
                AdViewHolder holder = (AdViewHolder) viewHolder;
                NativeAd item = (NativeAd) items.get(currentIdx);
                bindNativeAd(item, holder);
            }
        }

        // Views are titled by their view name, blocks and more blocks by their block name
        public final String getItemTitle(HashMap<String, Object> itemMap) {
            if (collectionNum != 3) {
                return MapValueReader.getString(itemMap, "block_name");
            } else {
                return MapValueReader.getString(itemMap, "view_name");
            }
        }

        public class BookmarkViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView titleView;
            public TextView descView;
            public TextView aliasView;
            public TextView likeCountView;
            public TextView commentCountView;
            public TextView downCountView;

            public BookmarkViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.card_container);
                titleView = itemView.findViewById(R.id.tv_bookmark_title);
                descView = itemView.findViewById(R.id.tv_desc);
                aliasView = itemView.findViewById(R.id.tv_alias);
                likeCountView = itemView.findViewById(R.id.like_cnt);
                commentCountView = itemView.findViewById(R.id.comment_cnt);
                downCountView = itemView.findViewById(R.id.down_cnt);
                // Every bookmark card shares one click handler, which receives both the holder and
                // the adapter.
                cardView.setOnClickListener(new ItemClickListener(this, BookmarkAdapter.this));
            }
        }
    }

    public class ReloadTask extends ProgressTask {
        public List<Object> results;

        public ReloadTask(Context context) {
            super(context);
            // Each task registers itself with the activity through addTask as soon as it is built.
            addTask(this);
        }

        @Override
        public void doWork(){
            // Paging and session values are read when doWork runs, so a refreshList reset of
            // rowStart to 0 is what makes this fetch start at the first row.
            HashMap map = new HashMap<String, Object>();
            map.put("row_start", rowStart);
            map.put("row_unit", rowUnit);
            map.put("login_id", loginSession.getLoginId());
            map.put("session_id", loginSession.getSessionId());
            String queryText;
            // A null or empty searchQuery means plain listing. Any other text is normalized first,
            // then routed through fetchSearchList.
            if (searchQuery == null || searchQuery.isEmpty()) {
                results = fetchList(map);
                return;
            } else {
                queryText = normalizeQuery(searchQuery);
                results = fetchSearchList(map,  queryText);
            }
        }

        @Override
        public void onSuccess(){
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Null or empty results add nothing, and updateListState then shows the empty state.
            if (results != null && results.size() > 0) {
                items.addAll(results);
            }
            updateListState();
        }

        @Override
        public void onFailure(String message) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // On failure the loading view is hidden and isLoading is cleared so a later reload can
            // run. The list and empty views are left as they were.
            isLoading = false;
            loadingView.setVisibility(View.GONE);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }
    }

    public class LoadMoreTask extends ProgressTask {
        public List<Object> results;

        public LoadMoreTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The footer progress shows only once at least one full page (rowUnit rows) is already
            // in the list.
            if (rowStart >= rowUnit) {
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void doWork(){
            HashMap map = new HashMap<String, Object>();
            map.put("row_start", rowStart);
            map.put("row_unit", rowUnit);
            map.put("login_id", loginSession.getLoginId());
            map.put("session_id", loginSession.getSessionId());
            String queryText;
            if (searchQuery == null || searchQuery.isEmpty()) {
                results = fetchList(map);
                return;
            } else {
                queryText = normalizeQuery(searchQuery);
                results = fetchSearchList(map,  queryText);
            }
        }

        @Override
        public void onSuccess(){
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A null result leaves the footer progress as it was and skips every list update.
            if (results == null) {
                return;
            }
            // New rows are matched to existing ones by their shared_id field.
            String itemKey = "shared_id";
            int addedItemsCount = 0;
            // Skip items that are already in the list
            for (int i = 0; i < results.size(); ++i) {
                HashMap<String, Object> map = (HashMap)results.get(i);
                int sharedId = MapValueReader.getInt(map, itemKey);
                if (!containsSharedId(items, sharedId)) {
                    items.add(map);
                    addedItemsCount = addedItemsCount + 1;
                }
            }
            // addedCount is stored first so the appending branch of onLoadComplete sees this
            // page's count on both paths. When nothing new arrived, no ads are requested and the
            // progress row is simply hidden.
            addedCount = addedItemsCount;
            if (purchaseInfo.isAdFree()) {
                onLoadComplete(1);
            }
            else {
                if (addedItemsCount > 0) {
                    loadNativeAds(adInsertPosition + 7, 1);
                }
                else {
                    loadMoreProgress.setVisibility(View.GONE);
                }
            }
            // rowStart grows by the rows actually added, not by the page size. For example, a page
            // of 20 with 3 rows already present adds 17, so rowStart moves from 20 to 37.
            rowStart = rowStart + addedItemsCount;
        }

        @Override
        public void onFailure(String message){
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Only the footer progress is hidden here; rows already shown are kept.
            loadMoreProgress.setVisibility(View.GONE);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }
    }
}
