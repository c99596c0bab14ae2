/*
 * Static layout and unit helpers that dialogs and wizard steps share, each reading resources from
 * the given context.
 */
package app.common.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates layouts and converts dp to pixels.
 */
public class DialogViewInflater {

    /**
     * With no parent, the layout's root params are not applied and the view is left unattached for
     * the caller to add.
     */
    public static View inflate(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * attachToRoot is true, so the result is root itself, not the inflated layout.
     */
    public static View inflate(Context context, ViewGroup root, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, root, true);
    }

    /**
     * Scales by display density, e.g. 8dp at density 2.0 gives 16.0 px; LayoutSizeHelper truncates
     * this with an int cast.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
