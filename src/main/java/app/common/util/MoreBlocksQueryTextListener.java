package app.common.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/**
 * Search field of the shared more-blocks list: a submitted text reloads the list with it.
 */
public class MoreBlocksQueryTextListener implements SearchView.OnQueryTextListener {
    private final SharedMoreBlocksListActivity activity;

    public MoreBlocksQueryTextListener(SharedMoreBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searchQuery = query;
        activity.clearSearchFocusAndRefresh();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
