/*
 * Forwards the tap on the bookmark list's snackbar action to the activity's openAppSettings with
 * the fixed code 465. Nothing else is kept or changed here.
 */
package app.common.util;

import android.view.View;

import com.lanvalio.sketch.shared.SharedCollectionBookmarkListActivity;

/**
 * Snackbar action of the bookmark list: opens the app's settings.
 */
public class BookmarkSettingsListener implements View.OnClickListener {
    private final SharedCollectionBookmarkListActivity activity;

    public BookmarkSettingsListener(SharedCollectionBookmarkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openAppSettings(465);
    }
}
