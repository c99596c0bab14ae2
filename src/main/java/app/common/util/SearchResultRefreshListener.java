/*
 * Ties the swipe-down gesture to a new search run by the activity; the listener keeps no state and
 * only forwards the call.
 */
package app.common.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.SearchResultActivity;

/**
 * Pull to refresh of the search results: searches again.
 */
public class SearchResultRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SearchResultActivity activity;

    public SearchResultRefreshListener(SearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.search();
    }
}
