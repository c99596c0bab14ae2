/*
 * Accept button of the account-permission prompt: it asks the system for the permission, then
 * closes the prompt.
 */
package app.core.util;

import android.view.View;

import androidx.core.app.ActivityCompat;

import a.a.a.AppDialog;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Asks the system for the accounts permission; its answer comes back under requestCode.
 */
public class PermissionPositiveListener implements View.OnClickListener {
    private final SubscribeActivity activity;
    private final int requestCode;
    private final AppDialog dialog;

    public PermissionPositiveListener(SubscribeActivity activity, int requestCode, AppDialog dialog) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The system's answer does not come back to this listener; it reaches the activity's
        // onRequestPermissionsResult under this requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.GET_ACCOUNTS"}, requestCode);
        dialog.dismiss();
    }
}
