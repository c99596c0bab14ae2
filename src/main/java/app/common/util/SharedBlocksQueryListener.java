package app.common.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Search field of the shared blocks list: a submitted text reloads the list with it.
 */
public class SharedBlocksQueryListener implements SearchView.OnQueryTextListener {
    private final SharedBlocksListActivity activity;

    public SharedBlocksQueryListener(SharedBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searchQuery = query;
        SharedBlocksListActivity.clearSearchFocusAndReloadFor(activity);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
