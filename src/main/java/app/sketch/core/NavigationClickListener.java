/*
 * Toolbar navigation handler of the included-resources screen. It goes through onBackPressed, so
 * it takes the same path as the system Back key.
 */
package app.sketch.core;

import android.view.View;

import com.lanvalio.sketch.shared.IncludedCollectionDetailActivity;

/**
 * Toolbar navigation of the included-resources screen: goes back.
 */
public class NavigationClickListener implements View.OnClickListener {
    private final IncludedCollectionDetailActivity activity;

    public NavigationClickListener(IncludedCollectionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
