package app.common.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Pull to refresh of the shared blocks list.
 */
public class RefreshListener5 implements SwipeRefreshLayout.OnRefreshListener {
    private final SharedBlocksListActivity activity;

    public RefreshListener5(SharedBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        SharedBlocksListActivity.reloadBlocksFor(activity);
    }
}
