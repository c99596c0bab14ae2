/*
 * Click handler for the OK button of a dialog on the publish screen: a tap only dismisses the
 * AppDialog it was built with.
 */
package a.a.a;

import android.view.View;

import com.lanvalio.sketch.publish.ManagePublishActivity;

public class PublishDialogOkClickListener implements View.OnClickListener {
    private final ManagePublishActivity activity;
    private final AppDialog dialog;

    public PublishDialogOkClickListener(ManagePublishActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
