package app.core.util;

// Stand-in for one purchase as the store's billing service returns it (billing is not rebuilt
// here; only a test makes one, see BillingHelper.setTestPurchase).

public class PurchaseItem {
    private final String orderId;
    private final String token;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;

    public PurchaseItem(String orderId, String token, String sku, long purchaseTime, String developerPayload) {
        this.orderId = orderId;
        this.token = token;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
