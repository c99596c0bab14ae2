package app.common.util;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;

/**
 * Scroll paging of the bookmark list: the next page comes from its LoadMoreTask.
 */
public class ScrollListener extends ScrollLoader {
    private final SharedCollectionListActivity activity;

    public ScrollListener(SharedCollectionListActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        if (activity.isLoading) {
            return;
        }
        if (activity instanceof SharedCollectionBookmarkListActivity) {
            ((SharedCollectionBookmarkListActivity) activity).new LoadMoreTask(activity.getApplicationContext()).execute();
        }
    }
}
