/*
 * Thin static wrappers over Toast.makeText that take either text or a string resource id; the
 * toast is only built here, never shown.
 */
package app.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts; callers call show().
 */
public class ToastUtil {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
