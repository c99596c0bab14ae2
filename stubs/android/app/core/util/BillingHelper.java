package app.core.util;

// Stand-in for the store's billing service (billing is not rebuilt here). It lists one
// subscription and answers every purchase unpaid: its purchase screen (PurchaseActivity) returns
// RESULT_CANCELED. Only a test's own call to setTestPurchase makes the next purchase go through.
// No key is checked and nothing is bought.

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    private static PurchaseItem testPurchase;

    private int requestCode = -1;
    private BillingListener billingListener;

    public BillingHelper(Context context, String base64Key) {
    }

    /** Sets the purchase that the next purchase flow answers with. Only tests call this. */
    public static void setTestPurchase(PurchaseItem purchase) {
        testPurchase = purchase;
    }

    public static boolean hasTestPurchase() {
        return testPurchase != null;
    }

    public void enableDebugLogging(boolean enabled) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(true);
    }

    /** The store's one subscription; this stand-in sells it for nothing and never to anyone. */
    public void queryInventory(PurchaseStateListener listener) {
        ArrayList<Product> products = new ArrayList<>();
        products.add(new Product("subscription", "Subscription", 0, "USD"));
        listener.onInventoryLoaded(products);
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, BillingListener listener, String developerPayload) {
        this.requestCode = requestCode;
        billingListener = listener;
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class), requestCode);
    }

    /** Ends the launched purchase flow: the test's purchase on RESULT_OK, else unpaid (null). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || billingListener == null) {
            return false;
        }
        PurchaseItem purchase = resultCode == Activity.RESULT_OK ? testPurchase : null;
        testPurchase = null;
        BillingListener listener = billingListener;
        billingListener = null;
        listener.onPurchaseFinished(purchase);
        return true;
    }

    public void dispose() {
        billingListener = null;
    }

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    public interface PurchaseStateListener {
        void onInventoryLoaded(List<Product> products);
    }

    public interface BillingListener {
        /** purchase is null when the flow ended unpaid. */
        void onPurchaseFinished(PurchaseItem purchase);
    }

    public static class Product {
        public String sku;
        public String title;
        public double price;
        public String currency;

        public Product(String sku, String title, double price, String currency) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.currency = currency;
        }
    }
}
