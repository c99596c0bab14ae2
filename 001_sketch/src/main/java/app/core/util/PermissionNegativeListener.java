package app.core.util;

import android.view.View;

import a.a.a.AlertDialogBuilder;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Declines the permission request: the dialog closes (its dismiss listener clears the purchase flag).
 */
public class PermissionNegativeListener implements View.OnClickListener {
    private final AlertDialogBuilder dialog;

    public PermissionNegativeListener(SubscribeActivity activity, AlertDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
