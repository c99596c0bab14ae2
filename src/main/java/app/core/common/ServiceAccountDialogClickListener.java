/*
 * Handles a click in the dialog about an unusable service account. It closes the dialog and opens
 * the account settings through the activity.
 */
package app.core.common;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.publish.PublishActivity;

/** No usable service account: opens the account settings (the wizard closes). */
public class ServiceAccountDialogClickListener implements View.OnClickListener {
    private final PublishActivity activity;
    private final AppDialog dialog;

    public ServiceAccountDialogClickListener(PublishActivity activity, AppDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, before the activity moves on to the settings.
        dialog.dismiss();
        activity.openAccountSettings();
    }
}
