/*
 * Handles a click in the compile-error dialog. It only dismisses the dialog, leaving the wizard
 * where it was.
 */
package app.core.common;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.PublishActivity;

/** The compile check failed: the wizard stays on its step. */
public class UploadErrorDialogClickListener implements View.OnClickListener {
    private final PublishActivity activity;
    private final AppDialog dialog;

    public UploadErrorDialogClickListener(PublishActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
