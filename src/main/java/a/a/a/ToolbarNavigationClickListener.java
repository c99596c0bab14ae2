/*
 * Sends a tap on the view it is set on to ManagePublishActivity's onBackPressed, so that view
 * leaves the screen the same way the back key does.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.publish.ManagePublishActivity;

public class ToolbarNavigationClickListener implements View.OnClickListener {
    private final ManagePublishActivity activity;

    public ToolbarNavigationClickListener(ManagePublishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
