/*
 * Sends the toolbar's back arrow to the activity's own back handling, so it acts just like the
 * system back key.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.SearchResultActivity;

/**
 * Toolbar navigation of the search results: goes back.
 */
public class SearchResultNavigationListener implements View.OnClickListener {
    private final SearchResultActivity activity;

    public SearchResultNavigationListener(SearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
