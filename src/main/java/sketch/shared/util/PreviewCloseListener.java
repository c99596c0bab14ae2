/*
 * Close control of the publish preview detail screen: a click finishes that activity, removing it
 * from the back stack.
 */
package sketch.shared.util;

import android.view.View;

import com.lanvalio.sketch.publish.publishsteps.PublishPreviewDetailActivity;

public class PreviewCloseListener implements View.OnClickListener {
    private final PublishPreviewDetailActivity activity;

    public PreviewCloseListener(PublishPreviewDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
