/*
 * Swipe-to-refresh listener for the publish list: each pull hands the reload to the activity's
 * refreshList.
 */
package a.a.a;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvalio.sketch.publish.ManagePublishActivity;

public class PublishRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final ManagePublishActivity activity;

    public PublishRefreshListener(ManagePublishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.refreshList();
    }
}
