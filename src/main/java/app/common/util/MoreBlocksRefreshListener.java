/*
 * Pull-to-refresh handler for the shared more-blocks list; it holds the screen and passes each
 * swipe to it.
 */
package app.common.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/**
 * Pull to refresh of the shared more-blocks list.
 */
public class MoreBlocksRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SharedMoreBlocksListActivity activity;

    public MoreBlocksRefreshListener(SharedMoreBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // The current search text is left as it is, so a refresh during a search reloads the same
        // query.
        activity.refreshList();
    }
}
