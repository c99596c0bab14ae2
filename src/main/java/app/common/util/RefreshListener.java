/*
 * Pull-to-refresh handler for the bookmark list; each swipe goes straight to the screen.
 */
package app.common.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;

/**
 * Pull to refresh of the bookmark list.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SharedCollectionBookmarkListActivity activity;

    public RefreshListener(SharedCollectionBookmarkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // The screen's searchQuery is not touched here, so a search in effect is reloaded.
        activity.refreshList();
    }
}
