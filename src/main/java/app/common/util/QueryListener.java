package app.common.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;

/**
 * Search field of the bookmark list: a submitted text reloads the list with it.
 */
public class QueryListener implements SearchView.OnQueryTextListener {
    private final SharedCollectionBookmarkListActivity activity;

    public QueryListener(SharedCollectionBookmarkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searchQuery = query;
        activity.clearFocusAndReload();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
