/*
 * Paging hook for two screens: ScrollLoader calls onLoadMore at the list's end, and this starts
 * the next-page task of whichever screen it was built with.
 */
package app.common.util;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;
import com.lanvalio.sketch.shared.SharedCollectionListActivity;
import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Scroll paging of the bookmark list and the shared blocks list: the next page comes from the
 * screen's LoadMoreTask.
 */
public class ScrollListener extends ScrollLoader {
    private final SharedCollectionListActivity activity;

    public ScrollListener(SharedCollectionListActivity activity, LinearLayoutManager layoutManager) {
        super(layoutManager);
        this.activity = activity;
    }

    @Override
    public void onLoadMore() {
        // ScrollLoader has already stored the item count, so a call skipped while loading is not
        // retried until the list grows.
        if (activity.isLoading) {
            return;
        }
        // LoadMoreTask is an inner class of each screen, so the concrete type decides which one is
        // built; any other SharedCollectionListActivity loads nothing.
        if (activity instanceof SharedCollectionBookmarkListActivity) {
            ((SharedCollectionBookmarkListActivity) activity).new LoadMoreTask(activity.getApplicationContext()).execute();
        } else if (activity instanceof SharedBlocksListActivity) {
            ((SharedBlocksListActivity) activity).new LoadMoreTask(activity.getApplicationContext()).execute();
        }
    }
}
