package app.core.util;

import android.content.DialogInterface;

import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * When the settings dialog closes, no purchase is under way: a granted permission starts it anew.
 */
public class RationaleDismissListener implements DialogInterface.OnDismissListener {
    private final SubscribeActivity activity;

    public RationaleDismissListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.purchaseInProgress = false;
    }
}
