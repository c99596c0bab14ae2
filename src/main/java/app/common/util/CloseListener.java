/*
 * Handles closing the bookmark list's search by dropping the query and refreshing the list.
 */
package app.common.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;

/**
 * Closing the bookmark list's search: the plain list comes back.
 */
public class CloseListener implements SearchView.OnCloseListener {
    private final SharedCollectionBookmarkListActivity activity;

    public CloseListener(SharedCollectionBookmarkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClose() {
        // The query is cleared before refreshList runs, so the refresh no longer carries the old
        // search text in the activity.
        activity.searchQuery = null;
        activity.refreshList();
        // Returning false lets the SearchView carry out its default close, which clears the text
        // field and dismisses the search.
        return false;
    }
}
