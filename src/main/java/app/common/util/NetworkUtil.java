/*
 * Static checks of the device: whether a network is connected now, and whether the API level meets
 * the app's floor.
 */
package app.common.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Connectivity.
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // isConnected rules out a network that is present but still connecting.
        return info != null && info.isConnected();
    }

    /** Android 4.0 (appcompat's floor) or later; the activity is not read. */
    public static boolean isDeviceSupported(Activity activity) {
        // Only the running API level is compared, so every screen gets the same answer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
