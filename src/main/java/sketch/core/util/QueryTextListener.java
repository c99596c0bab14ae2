package sketch.core.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Search field of the shared views list: a submitted text (a leading # searches a tag) reloads
 * the list with it.
 */
public class QueryTextListener implements SearchView.OnQueryTextListener {
    private final SharedViewsListActivity activity;

    public QueryTextListener(SharedViewsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searchQuery = query;
        activity.clearSearchFocusAndReload();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
