package app.core.util;

import android.app.Activity;
import android.content.Intent;

import app.common.util.StringResolver;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.bill.SubscribeActivity;

/**
 * The purchase flow ended. An unpaid flow, or a purchase made for another launch, is told in the
 * result dialog; a purchase of this launch is stored and sent to the server for verification.
 */
public class BillingListenerImpl implements BillingHelper.BillingListener {
    private final SubscribeActivity activity;

    public BillingListenerImpl(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(PurchaseItem purchase) {
        activity.purchaseInProgress = false;
        if (purchase == null || !activity.isCurrentSku(purchase)) {
            activity.showResultDialog(StringResolver.getInstance().getString(activity, R.string.common_message_complete_request_service), Activity.RESULT_CANCELED, new Intent());
            return;
        }
        activity.purchaseInfo.save(purchase.getOrderId(), purchase.getToken(), purchase.getSku(), purchase.getPurchaseTime());
        activity.sendPurchaseAnalytics(activity.inAppBeans.get(activity.purchaseIndex), purchase.getOrderId());
        activity.new PurchaseVerifyTask(activity).execute();
    }
}
