package app.core.util;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.common.util.ScrollLoader;

import com.lanvalio.sketch.shared.SharedSearchCollectionListActivity;

/**
 * Scroll paging of the collection search list: the next page comes from its LoadMoreTask.
 */
public class PaginationListener extends ScrollLoader {
    private final SharedSearchCollectionListActivity activity;

    public PaginationListener(SharedSearchCollectionListActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        if (!activity.isLoading) {
            activity.new LoadMoreTask(activity.getApplicationContext()).execute();
        }
    }
}
