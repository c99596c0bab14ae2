package app.core.util;

import android.content.DialogInterface;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * When the permission dialog closes, no purchase is under way: a granted permission starts it anew.
 */
public class PermissionDismissListener implements DialogInterface.OnDismissListener {
    private final SubscribeActivity activity;

    public PermissionDismissListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.purchaseInProgress = false;
    }
}
