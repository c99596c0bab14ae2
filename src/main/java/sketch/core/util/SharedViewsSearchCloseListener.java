/*
 * When the search field closes, clears the activity's searchQuery before calling reloadViews, so
 * the reload runs without the old query.
 */
package sketch.core.util;

import androidx.appcompat.widget.SearchView;

import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Closing the shared views list's search: the plain list comes back.
 */
public class SharedViewsSearchCloseListener implements SearchView.OnCloseListener {
    private final SharedViewsListActivity activity;

    public SharedViewsSearchCloseListener(SharedViewsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onClose() {
        activity.searchQuery = null;
        activity.reloadViews();
        // False keeps SearchView's default close handling.
        return false;
    }
}
