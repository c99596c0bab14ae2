/*
 * Connects pull-to-refresh to the shared views list: each swipe calls the activity's reloadViews,
 * with no state beyond that activity.
 */
package sketch.core.util;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Pull to refresh of the shared views list.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SharedViewsListActivity activity;

    public RefreshListener(SharedViewsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.reloadViews();
    }
}
