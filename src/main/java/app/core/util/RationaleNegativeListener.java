package app.core.util;

import android.view.View;

import a.a.a.AppDialog;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Declines the settings page: the dialog closes (its dismiss listener clears the purchase flag).
 */
public class RationaleNegativeListener implements View.OnClickListener {
    private final AppDialog dialog;

    public RationaleNegativeListener(SubscribeActivity activity, AppDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
