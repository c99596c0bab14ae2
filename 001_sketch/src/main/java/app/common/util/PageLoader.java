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
}
