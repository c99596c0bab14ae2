package app.common.util;

import android.view.View;

import com.lanvalio.sketch.shared.blocks.SharedBlocksListActivity;

/**
 * Snackbar action of the shared blocks list: opens the app's settings.
 */
public class SharedBlocksSettingsClickListener implements View.OnClickListener {
    private final SharedBlocksListActivity activity;

    public SharedBlocksSettingsClickListener(SharedBlocksListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openAppSettings(466);
    }
}
