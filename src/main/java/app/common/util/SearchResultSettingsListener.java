package app.common.util;

import android.view.View;

import com.lanvalio.sketch.SearchResultActivity;

/**
 * Snackbar action of the search results, shown when the permission was refused: opens the app's
 * settings.
 */
public class SearchResultSettingsListener implements View.OnClickListener {
    private final SearchResultActivity activity;

    public SearchResultSettingsListener(SearchResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openAppSettings(SearchResultActivity.REQUEST_VIEW);
    }
}
