package app.common.util;

import android.view.View;

/**
 * Minimum size of a wizard step view.
 */
public class LayoutSizeHelper {

    /** The fourth argument is unused. */
    public static void apply(View view, int minWidthDp, int minHeightDp, Object unused) {
        view.setMinimumWidth((int) DialogViewInflater.dpToPx(view.getContext(), minWidthDp));
        view.setMinimumHeight((int) DialogViewInflater.dpToPx(view.getContext(), minHeightDp));
    }
}
