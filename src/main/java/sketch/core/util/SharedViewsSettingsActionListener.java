package sketch.core.util;

import android.view.View;

import com.lanvalio.sketch.shared.views.SharedViewsListActivity;

/**
 * Snackbar action of the shared views list: opens the app's settings.
 */
public class SharedViewsSettingsActionListener implements View.OnClickListener {
    private final SharedViewsListActivity activity;

    public SharedViewsSettingsActionListener(SharedViewsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openAppSettings(465);
    }
}
