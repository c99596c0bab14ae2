/*
 * Dialog button handler for a Play project that is not linked: it dismisses the dialog and then
 * finishes the publish activity, which ends the wizard.
 */
package app.core.common;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.PublishActivity;

/** The Play project is not linked: the wizard closes. */
public class ProjectNotLinkedDialogClickListener implements View.OnClickListener {
    private final PublishActivity activity;
    private final AppDialog dialog;

    public ProjectNotLinkedDialogClickListener(PublishActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before finish, so the dialog is not left attached to a closing activity.
        dialog.dismiss();
        activity.finish();
    }
}
