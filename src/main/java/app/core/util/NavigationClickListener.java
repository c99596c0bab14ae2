/*
 * Closes the subscribe screen when the toolbar's navigation button is clicked, by finishing the
 * activity.
 */
package app.core.util;

import android.view.View;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * The toolbar's up button closes the subscribe screen.
 */
public class NavigationClickListener implements View.OnClickListener {
    private final SubscribeActivity activity;

    public NavigationClickListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
