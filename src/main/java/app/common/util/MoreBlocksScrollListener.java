package app.common.util;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/**
 * Scroll paging of the shared more-blocks list: the next page comes from its LoadMoreBlocksTask.
 */
public class MoreBlocksScrollListener extends ScrollLoader {
    private final SharedMoreBlocksListActivity activity;

    public MoreBlocksScrollListener(SharedMoreBlocksListActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        if (!activity.isLoading) {
            activity.new LoadMoreBlocksTask(activity.getApplicationContext()).execute();
        }
    }
}
