package sketch.core.util;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.common.util.ScrollLoader;

import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Scroll paging of the shared views list: the next page comes from its ViewsMoreTask.
 */
public class SharedViewsScrollListener extends ScrollLoader {
    private final SharedViewsListActivity activity;

    public SharedViewsScrollListener(SharedViewsListActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        if (!activity.isLoading) {
            activity.new ViewsMoreTask(activity.getApplicationContext()).execute();
        }
    }
}
