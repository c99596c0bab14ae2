/*
 * Shows search results for a keyword taken from the launching intent, listing shared views, blocks
 * or more blocks according to the selected tab (collectionNum 3, 4 or 5). SearchLoadTask fetches
 * the first page in onPostCreate and on every refresh, and LoadMoreTask appends later pages; both
 * call queryItems with rowStart, rowUnit and the keyword. Results and native ads share the
 * inherited items list, and the adapter picks a row type by testing each entry. The tasks, the ad
 * loading and onLoadComplete all read and write rowStart, addedCount and adInsertPosition, so the
 * order of their updates matters. Request codes 465 to 467 serve both permission results and
 * detail screens, and an OK result from a detail screen reloads the list.
 */
package com.lanvalio.sketch.shared;

import a.a.a.ProgressTask;
import a.a.a.ServerApi;
import app.common.util.CountFormatter;
import app.common.util.MapValueReader;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import app.core.util.CardClickListener;
import app.core.util.PaginationListener;
import app.core.util.RefreshListener;
import app.core.util.SnackbarActionListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

public class SharedSearchCollectionListActivity extends SharedCollectionListActivity {
    /**
     * Read from the "key_word" extra in onCreate, sent as the "query" parameter of every load and
     * formatted into the title; it is null if the extra is absent.
     */
    public String keyWord;

    /**
     * Created in onCreate; onLoadComplete notifies it, so no load may complete before onCreate has
     * run.
     */
    public SearchResultAdapter searchAdapter;

    /**
     * Loads the first page of results. doWork fills results, which onSuccess or onFailure then
     * reads, and the constructor hands the task to addTask.
     */
    public class SearchLoadTask extends ProgressTask {
        public List<Object> results;

        @Override
        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", rowStart);
            params.put("row_unit", rowUnit);
            params.put("query", keyWord);

            results = queryItems(params);
        }

        @Override
        public void onSuccess() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // A null or empty result leaves items untouched, so updateListState sees an empty list
            // and shows the empty view.
            if (results != null && results.size() > 0) {
                items.addAll(results);
            }

            updateListState();
        }

        @Override
        public void onFailure(String errorMessage) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Clearing isLoading lets refreshList start a new load; otherwise its guard would
            // ignore every later refresh.
            isLoading = false;
            loadingView.setVisibility(View.GONE);
            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }

        public SearchLoadTask(Context context) {
            super(context);
            addTask(this);
        }
    }

    /**
     * Fetches the next page from rowStart and appends only rows whose shared_id is not already
     * listed.
     */
    public class LoadMoreTask extends ProgressTask {
        public List<Object> results;

        public LoadMoreTask(Context context) {
            super(context);
            addTask(this);
        }

        @Override
        public void doWork() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("row_start", rowStart);
            params.put("row_unit", rowUnit);
            params.put("query", keyWord);

            results = queryItems(params);
        }

        @Override
        public void onSuccess() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (results == null) {
                return;
            }
            int newCount = 0;

            // Only add items that are not already in the list
            for (int i = 0; i < results.size(); ++i) {
                // Assumes queryItems returns maps only; ads enter items through the ad loading,
                // not through this list.
                HashMap<String, Object> item = (HashMap) results.get(i);
                int sharedId = MapValueReader.getInt(item, "shared_id");
                
                if (!containsSharedId(items, sharedId)) {
                    items.add(item);
                    ++newCount;
                }
            }
            
            // addedCount is kept for both paths. When ads are off, the new rows are shown straight
            // away. Otherwise the next ad is requested 7 positions past the previous one. If
            // nothing new arrived, no ad is requested and the footer spinner is hidden.
            addedCount = newCount;
            if (purchaseInfo.isAdFree()) {
                onLoadComplete(1);
            } else {
                if (addedCount > 0) {
                    // The second argument is 1 here and 0 in updateListState, in line with the
                    // load-more and first-page modes of onLoadComplete.
                    loadNativeAds(adInsertPosition + 7, 1);
                } else {
                    loadMoreProgress.setVisibility(View.GONE);
                }
            }

            // Advance by the number actually appended, not by items.size(), so duplicates dropped
            // above do not skip rows. For example, rowStart 20 with 10 rows returned, 3 of them
            // already listed, appends 7 and moves rowStart to 27. This must stay after
            // onLoadComplete(1), which still needs the old rowStart as the start of the appended
            // range.
            rowStart += newCount;
        }

        @Override
        public void onFailure(String errorMessage) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // rowStart is left unchanged on failure, so the next load-more request asks for the
            // same rows again.
            loadMoreProgress.setVisibility(View.GONE);

            ToastUtil.makeText(context, StringResolver.getInstance().getString(context, R.string.common_error_retry), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The footer spinner appears only once a full page has been loaded. With rowUnit 20,
            // rowStart 20 shows it and rowStart 12 does not.
            if (rowStart >= rowUnit) {
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renders items directly, so any change to items must be followed by a notify call on this
     * adapter.
     */
    public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * -1 means no row is chosen. The open*Detail methods index items with it, so it must point
         * at a result row, not an ad, before they run.
         */
        public int selectedPosition = -1;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            switch (viewType) {
                case 0:
                    SearchViewHolder viewHolder = (SearchViewHolder) holder;

                    // Safe to cast because view type 0 is chosen only when the entry is not a
                    // NativeAd.
                    HashMap<String, Object> item = (HashMap) items.get(position);

                    String title = getTitleFor(item);
                    viewHolder.titleView.setText(title);

                    String desc = MapValueReader.getString(item, "short_desc");
                    viewHolder.descView.setText(desc);

                    String user = MapValueReader.getString(item, "user_alias");
                    viewHolder.userView.setText(user);

                    // Counts are read as ints and formatted by CountFormatter before display.
                    String comment = CountFormatter.format(MapValueReader.getInt(item, "comment_cnt"));
                    viewHolder.commentView.setText(comment);

                    String like = CountFormatter.format(MapValueReader.getInt(item, "like_cnt"));
                    viewHolder.likeView.setText(like);

                    String down = CountFormatter.format(MapValueReader.getInt(item, "down_cnt"));
                    viewHolder.downCountView.setText(down);

                    break;

                case 1:
                    AdViewHolder adHolder = (AdViewHolder) holder;
                    NativeAd nativeAd = (NativeAd) items.get(position);
                    bindNativeAd(nativeAd, adHolder);

                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * items mixes result maps and NativeAd objects. Type 1 is an ad row and type 0 is a
         * search result. onBindViewHolder casts on the same test, so the two must stay in step.
         */
        @Override
        public int getItemViewType(int position) {
            return (items.get(position) instanceof NativeAd) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.container_facebook_native_ad, parent, false);
                    return new AdViewHolder(view);

                // Any view type other than 1 gets the search row layout.
                default:
                    return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sharedcollectionlist_item_search, parent, false));
            }
        }

        /**
         * Only collectionNum 3 reads "view_name"; every other value, including 4 and 5, reads
         * "block_name".
         */
        public final String getTitleFor(HashMap<String, Object> item) {
            if (collectionNum != 3) {
                return MapValueReader.getString(item, "block_name");
            }

            return MapValueReader.getString(item, "view_name");
        }

        public class SearchViewHolder extends RecyclerView.ViewHolder {
            public CardView card;

            public TextView titleView;

            public TextView descView;

            public TextView userView;

            public TextView commentView;

            public TextView likeView;

            public TextView downCountView;

            public SearchViewHolder(View itemView) {
                super(itemView);
                card = (CardView) itemView.findViewById(R.id.cv_content_card);

                titleView = (TextView) itemView.findViewById(R.id.tv_item_title);
                descView = (TextView) itemView.findViewById(R.id.tv_item_description);
                userView = (TextView) itemView.findViewById(R.id.tv_user_name);

                likeView = (TextView) itemView.findViewById(R.id.tv_item_likecount);
                commentView = (TextView) itemView.findViewById(R.id.tv_item_commentcount);

                downCountView = (TextView) itemView.findViewById(R.id.tv_item_down_count);

                // Each card forwards clicks to a CardClickListener built from this holder and its
                // adapter.
                card.setOnClickListener(new CardClickListener(this, SearchResultAdapter.this));
            }
        }
    }

    /**
     * An unrecognised collectionNum yields an empty list rather than null. Exceptions from the
     * data source are rethrown to the caller unchanged.
     */
    public final List<Object> queryItems(HashMap<String, Object> param) {
        try {
            // A new ServerApi is created per call; this method runs inside the tasks' doWork.
            ServerApi dataSource = new ServerApi();
            // 3: views, 4: blocks, 5: more blocks
            switch (collectionNum) {
                case 3:
                    return dataSource.searchViews(param);
                case 4:
                    return dataSource.searchBlocks(param);
                case 5:
                    return dataSource.searchMoreBlocks(param);
            }
        } catch (Exception e) {
            throw e;
        }

        return new ArrayList<>();
    }

    /**
     * Called after the first page. An empty list shows the empty view. Otherwise rowStart is set
     * to the list size, so 20 results give rowStart 20, and ads are requested only when there are
     * more than 7 rows.
     */
    public final void updateListState() {
        if (items.size() == 0) {
            isLoading = false;
            loadingView.setVisibility(View.GONE);
            filterView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        } else {
            rowStart = items.size();

            if (purchaseInfo.isAdFree()) {
                onLoadComplete(0);
            } else if (items.size() > 7) {
                // The first ad slot is position 7, and LoadMoreTask places each later ad 7 past
                // the previous one.
                adInsertPosition = 7;
                loadNativeAds(adInsertPosition, 0);
            } else {
                showLoadedList();
            }
        }
        // Every first-page result, empty or not, returns the list to its top.
        recyclerView.scrollToPosition(0);
    }

    public void updateTitle() {
        // Formats keyWord into the search_result_matching string as the action bar title.
        getSupportActionBar().setTitle(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.search_result_matching, keyWord));
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // A granted permission makes the permission snackbar pointless, so it is dismissed if
        // shown.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        // Each permission request code opens the matching detail screen, which is started with
        // that same code.
        switch (requestCode) {
            case 465:
                openViewsDetail();
                break;

            case 466:
                openBlocksDetail();
                break;

            case 467:
                openMoreBlocksDetail();
                break;
        }
    }
    
    @Override
    public void openAppSettings(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's own details page in the system settings.
        Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void onPermissionDenied() {
        // A one-off denial and a permanent denial both show the same settings snackbar.
        showPermissionSnackbar();
    }

    @Override
    public void onPermissionDeniedForGood() {
        showPermissionSnackbar();
    }
    
    /**
     * A non-zero value is the load-more path: it hides the footer spinner and passes the old
     * rowStart with addedCount. Zero reveals the whole list and clears the loading flag.
     */
    @Override
    public void onLoadComplete(int mode) {
        if (mode != 0) {
            loadMoreProgress.setVisibility(View.GONE);
            searchAdapter.notifyItemRangeInserted(rowStart, addedCount);
        } else {
            isLoading = false;
            emptyView.setVisibility(View.GONE);
            filterView.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
            // Mode 0 redraws the whole list, because after a first load or refresh every row is
            // new.
            searchAdapter.notifyDataSetChanged();
        }
    }

    public final void openViewsDetail() {
        // Fails with a ClassCastException if selectedPosition points at an ad entry.
        HashMap<String, Object> item = (HashMap) items.get(searchAdapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedViewsDetailActivity.class);
        // The detail screen receives only the shared_id of the chosen result.
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 465);
    }

    public final void openBlocksDetail() {
        HashMap<String, Object> item = (HashMap) items.get(searchAdapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 466);
    }

    public final void openMoreBlocksDetail() {
        HashMap<String, Object> item = (HashMap) items.get(searchAdapter.selectedPosition);
        Intent intent = new Intent(getApplicationContext(), SharedMoreBlocksDetailActivity.class);
        intent.putExtra("shared_id", MapValueReader.getInt(item, "shared_id"));
        startActivityForResult(intent, 467);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case 465:
            case 466:
            case 467:
                // Only RESULT_OK reloads the list; any other result keeps the current rows and
                // scroll position.
                if (resultCode == RESULT_OK) {
                    refreshList();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The reload button runs the same full refresh as a pull to refresh.
            case R.id.btn_reload:
                refreshList();
                break;

            case R.id.ln_view:
                // collectionNum is set before refreshList because queryItems and getTitleFor read
                // it when the new load runs.
                collectionNum = 3;
                updateFilterViews();
                refreshList();
                break;

            case R.id.ln_blockset:
                collectionNum = 4;
                updateFilterViews();
                refreshList();
                break;

            case R.id.ln_moreblock:
                collectionNum = 5;
                updateFilterViews();
                refreshList();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views tab is selected first; this must precede onPostCreate, whose first load and
        // tab colouring read collectionNum.
        collectionNum = 3;
        // Set before updateTitle, which formats keyWord into the title.
        keyWord = getIntent().getStringExtra("key_word");

        updateTitle();
        // This list chooses the kind by its tabs instead of sorting.
        findViewById(R.id.tv_recent).setVisibility(View.GONE);
        findViewById(R.id.tv_recommended).setVisibility(View.GONE);
        findViewById(R.id.tv_top_rated).setVisibility(View.GONE);
        viewTabLayout.setVisibility(View.VISIBLE);
        blockTabLayout.setVisibility(View.VISIBLE);
        moreBlockTabLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.fab_design_save).setVisibility(View.GONE);

        // Pull-to-refresh is routed through a RefreshListener built from this activity.
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));

        // Built here and reset in refreshList, so paging starts over after each refresh.
        scrollListener = new PaginationListener(this, layoutManager);

        searchAdapter = new SearchResultAdapter();
        recyclerView.setAdapter(searchAdapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The search, sort, bookmark and own-list actions from the parent menu are hidden on this screen.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);

        MenuItem sortItem = menu.findItem(R.id.action_sort);
        sortItem.setVisible(false);
        menu.findItem(R.id.action_add_view).setVisible(false);
        menu.findItem(R.id.menu_main_action_list).setVisible(false);

        // Returning true keeps the menu shown with the remaining items.
        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without a network only the no-network view is shown and nothing loads until refreshList
        // succeeds later.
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

            // Ads are prepared and the tabs coloured before the first task starts, since its
            // completion may request ads.
            prepareAds();
            updateFilterViews();

            new SearchLoadTask(getApplicationContext()).execute(new Void[0]);
        } else {
            noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    public final void refreshList() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // A refresh while a first-page load is running is ignored. isLoading is cleared by the
            // empty branch of updateListState, by onLoadComplete(0) and by
            // SearchLoadTask.onFailure.
            if (isLoading) {
                return;
            }

            isLoading = true;
            noNetworkView.setVisibility(View.GONE);
            filterView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            if (loadingAnimation != null && !loadingAnimation.isAnimating()) {
                loadingAnimation.playAnimation();
            }

            recyclerView.removeAllViews();
            listLayout.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Paging and ad placement restart from zero because the new load replaces the whole
            // list.
            rowStart = 0;
            adInsertPosition = 0;

            items.clear();
            // The adapter is told about the cleared list at once, so it never binds positions that
            // no longer exist while the new load runs.
            recyclerView.getAdapter().notifyDataSetChanged();
            scrollListener.reset();

            new SearchLoadTask(getApplicationContext()).execute(new Void[0]);
        } else {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateFilterViews() {
        switch (collectionNum) {
            case 3:
                viewTabText.setTextColor(Color.parseColor("#ffffff"));
                viewTabLayout.setBackground(getResources().getDrawable(R.drawable.bg_tab_selected_left));

                blockTabText.setTextColor(getResources().getColor(R.color.secondary_text));
                blockTabLayout.setBackgroundColor(getResources().getColor(R.color.divider_color));

                moreBlockTabText.setTextColor(getResources().getColor(R.color.secondary_text));
                moreBlockTabLayout.setBackgroundColor(getResources().getColor(R.color.divider_color));
                break;

            case 4:
                viewTabText.setTextColor(getResources().getColor(R.color.secondary_text));
                viewTabLayout.setBackgroundColor(getResources().getColor(R.color.divider_color));

                blockTabText.setTextColor(Color.parseColor("#ffffff"));
                blockTabLayout.setBackgroundColor(getResources().getColor(R.color.secondary_text));

                moreBlockTabText.setTextColor(getResources().getColor(R.color.secondary_text));
                moreBlockTabLayout.setBackgroundColor(getResources().getColor(R.color.divider_color));
                break;

            case 5:
                viewTabText.setTextColor(getResources().getColor(R.color.secondary_text));
                viewTabLayout.setBackgroundColor(getResources().getColor(R.color.divider_color));

                blockTabText.setTextColor(getResources().getColor(R.color.secondary_text));
                blockTabLayout.setBackgroundColor(getResources().getColor(R.color.divider_color));

                moreBlockTabText.setTextColor(Color.parseColor("#ffffff"));
                moreBlockTabLayout.setBackground(getResources().getDrawable(R.drawable.bg_tab_selected_right));
                break;
        }
    }

    @Override
    public void showPermissionSnackbar() {
        super.showPermissionSnackbar();
        snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string.shared_search_action_move_settings), new SnackbarActionListener(this));
        snackbar.show();
    }
}
