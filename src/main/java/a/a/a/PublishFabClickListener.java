/*
 * Tap handler for the publish list's floating button: it calls openPublish with -1, the position
 * value that means a new app rather than an existing row.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.publish.ManagePublishActivity;

/** The FAB: publishes a new app. */
public class PublishFabClickListener implements View.OnClickListener {
    private final ManagePublishActivity.PublishListLoader loader;

    public PublishFabClickListener(ManagePublishActivity.PublishListLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onClick(View v) {
        ((ManagePublishActivity) v.getContext()).openPublish(-1);
    }
}
