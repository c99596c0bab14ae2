package app.core.util;

import android.view.View;

import com.lanvalio.sketch.beans.InAppBean;
import com.lanvalio.sketch.bill.SubscribeActivity;

import java.util.List;

/**
 * The store's subscriptions arrived: they become the screen's products, the first one is shown
 * above the plan rows, and the loading view gives way (to the empty view when there is none).
 */
public class PurchaseStateListenerImpl implements BillingHelper.PurchaseStateListener {
    private final SubscribeActivity activity;

    public PurchaseStateListenerImpl(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInventoryLoaded(List<BillingHelper.Product> products) {
        activity.inAppBeans.clear();
        for (BillingHelper.Product product : products) {
            InAppBean inAppBean = new InAppBean();
            inAppBean.sku = product.sku;
            inAppBean.title = product.title;
            inAppBean.priceL = product.price;
            inAppBean.currency = product.currency;
            activity.inAppBeans.add(inAppBean);
        }
        activity.purchaseIndex = 0;
        activity.queryInProgress = false;
        activity.contentLayout.setVisibility(View.GONE);
        if (activity.inAppBeans.isEmpty()) {
            activity.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            activity.headerText.setText(activity.inAppBeans.get(0).title);
        }
    }
}
