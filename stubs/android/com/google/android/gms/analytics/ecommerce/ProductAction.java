// Stand-in for a Google Analytics ecommerce action: its values go nowhere.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    public ProductAction(String action) {
    }

    public ProductAction setTransactionId(String transactionId) {
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return this;
    }
}
