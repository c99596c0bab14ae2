package app.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.SharedSearchCollectionListActivity;

/**
 * Snackbar action of the collection search list: opens the app's settings.
 */
public class SnackbarActionListener implements View.OnClickListener {
    private final SharedSearchCollectionListActivity activity;

    public SnackbarActionListener(SharedSearchCollectionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openAppSettings(465);
    }
}
