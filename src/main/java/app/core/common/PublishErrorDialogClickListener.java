/*
 * Dialog button handler for a refused credential: it dismisses the dialog and finishes the publish
 * activity, so the wizard cannot go on with that credential.
 */
package app.core.common;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.PublishActivity;

/** The credential was refused: the wizard closes. */
public class PublishErrorDialogClickListener implements View.OnClickListener {
    private final PublishActivity activity;
    private final AppDialog dialog;

    public PublishErrorDialogClickListener(PublishActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before finish, so the dialog does not outlive the closing activity.
        dialog.dismiss();
        activity.finish();
    }
}
