package app.common.util;

import android.view.View;
import android.view.ViewParent;

/**
 * Finds the step view that holds a row view (the rows' listeners act on it).
 */
public class ParentFinder {

    /** The nearest ancestor of the given type; null when there is none. */
    public static <T> T find(View view, Class<T> type) {
        ViewParent parent = view.getParent();
        while (parent != null && !type.isInstance(parent)) {
            parent = parent.getParent();
        }
        return type.cast(parent);
    }
}
