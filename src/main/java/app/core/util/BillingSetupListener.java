/*
 * Reports whether billing setup worked. On failure it shows a cancelled result dialog. On success
 * it marks a query as running and asks billingHelper for the inventory, which is delivered to the
 * activity's purchaseStateListener.
 */
package app.core.util;

import android.app.Activity;
import android.content.Intent;

import app.common.util.StringResolver;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * Billing is set up: the store's subscriptions are queried. Without billing the screen says so and
 * closes.
 */
public class BillingSetupListener implements BillingHelper.SetupListener {
    private final SubscribeActivity activity;

    public BillingSetupListener(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(boolean success) {
        if (!success) {
            activity.showResultDialog(StringResolver.getInstance().getString(activity, R.string.common_message_complete_request_service), Activity.RESULT_CANCELED, new Intent());
            return;
        }
        // The flag is raised before queryInventory is called, so it is already true by the time
        // any result reaches the listener.
        activity.queryInProgress = true;
        activity.billingHelper.queryInventory(activity.purchaseStateListener);
    }
}
