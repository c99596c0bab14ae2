/*
 * Ties the swipe-down gesture of the shared blocks list to the activity's static reload. The
 * activity's searchQuery is not touched here.
 */
package app.common.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Pull to refresh of the shared blocks list.
 */
public class SharedBlocksRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SharedBlocksListActivity activity;

    public SharedBlocksRefreshListener(SharedBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        SharedBlocksListActivity.reloadBlocksFor(activity);
    }
}
