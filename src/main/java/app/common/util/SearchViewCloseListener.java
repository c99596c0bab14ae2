/*
 * When the search box closes, this clears the stored query and reloads the shared blocks list, so
 * the list is rebuilt without a filter.
 */
package app.common.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Closing the shared blocks list's search: the plain list comes back.
 */
public class SearchViewCloseListener implements SearchView.OnCloseListener {
    private final SharedBlocksListActivity activity;

    public SearchViewCloseListener(SharedBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClose() {
        // Cleared before the reload, so the reload finds no query.
        activity.searchQuery = null;
        SharedBlocksListActivity.reloadBlocksFor(activity);
        // Returning false lets SearchView carry out its usual close handling.
        return false;
    }
}
