package app.common.util;

import android.view.View;

import com.lanvalio.sketch.shared.moreblocks.SharedMoreBlocksListActivity;

/**
 * Permission snackbar action of the shared more-blocks list: opens the app's settings.
 */
public class MoreBlocksSnackbarActionListener implements View.OnClickListener {
    private final SharedMoreBlocksListActivity activity;

    public MoreBlocksSnackbarActionListener(SharedMoreBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openAppSettings(467);
    }
}
