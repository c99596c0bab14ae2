/*
 * Close handler for the shared more-blocks search: it drops the query and reloads the list.
 */
package app.common.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/**
 * Closing the shared more-blocks list's search: the plain list comes back.
 */
public class MoreBlocksSearchCloseListener implements SearchView.OnCloseListener {
    private final SharedMoreBlocksListActivity activity;

    public MoreBlocksSearchCloseListener(SharedMoreBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClose() {
        // The query is cleared before the reload, so the refresh runs without the search text.
        activity.searchQuery = null;
        activity.refreshList();
        // Returning false lets SearchView carry out its default close.
        return false;
    }
}
