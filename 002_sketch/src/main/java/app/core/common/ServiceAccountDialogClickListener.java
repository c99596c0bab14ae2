package app.core.common;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.publish.PublishActivity;

/** No usable service account: opens the account settings (the wizard closes). */
public class ServiceAccountDialogClickListener implements View.OnClickListener {
    private final PublishActivity activity;
    private final AlertDialogBuilder dialog;

    public ServiceAccountDialogClickListener(PublishActivity activity, AlertDialogBuilder dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.openAccountSettings();
    }
}
