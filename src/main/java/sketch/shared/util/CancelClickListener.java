/*
 * Cancel button of the APK upload confirmation in the publish wizard: it only dismisses the
 * dialog, so the wizard does not move to the next step.
 */
package sketch.shared.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.publishsteps.PublishCheckUploadApk;

/** Closes the APK upload confirmation; the step stays. */
public class CancelClickListener implements View.OnClickListener {
    private final PublishCheckUploadApk view;
    private final AppDialog dialog;

    public CancelClickListener(PublishCheckUploadApk view, AppDialog dialog) {
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
