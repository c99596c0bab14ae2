package app.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored subscription purchase, and with it the ad-free state (SharedPreferences "purchase").
 */
public class PageLoader {
    private final Context context;

    public PageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
    }

    /** A purchase is stored. */
    public boolean isAdFree() {
        return !getOrderId().isEmpty();
    }

    public String getOrderId() {
        return prefs().getString("order_id", "");
    }

    public String getToken() {
        return prefs().getString("token", "");
    }

    public String getSku() {
        return prefs().getString("sku", "");
    }

    /** Milliseconds. */
    public long getPurchaseTime() {
        return prefs().getLong("purchase_time", 0);
    }

    /** Stores a finished purchase (the billing listener, before the server verifies it). */
    public void save(String orderId, String token, String sku, long purchaseTime) {
        prefs().edit()
            .putString("order_id", orderId)
            .putString("token", token)
            .putString("sku", sku)
            .putLong("purchase_time", purchaseTime)
            .commit();
    }

    public void clear() {
        prefs().edit().clear().commit();
    }
}
