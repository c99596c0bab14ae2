package app.core.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Declines the permission request: the dialog closes (its dismiss listener clears the purchase flag).
 */
public class PermissionNegativeListener implements View.OnClickListener {
    private final AppDialog dialog;

    public PermissionNegativeListener(SubscribeActivity activity, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
