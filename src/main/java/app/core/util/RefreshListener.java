/*
 * Swipe-to-refresh callback for the collection search list. Each pull gesture calls the activity's
 * refreshList, which carries out the reload.
 */
package app.core.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.SharedSearchCollectionListActivity;

/**
 * Pull to refresh of the collection search list.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SharedSearchCollectionListActivity activity;

    public RefreshListener(SharedSearchCollectionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.refreshList();
    }
}
