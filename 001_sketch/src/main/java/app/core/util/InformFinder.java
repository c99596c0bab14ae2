package app.core.util;

import android.view.View;
import android.view.ViewParent;

import com.lanvalio.sketch.shared.blocks.ShareBlockInform;

/**
 * Finds the describe step that holds a row view (the rows' listeners act on it).
 */
class InformFinder {

    static ShareBlockInform find(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof ShareBlockInform)) {
            parent = parent.getParent();
        }
        return (ShareBlockInform) parent;
    }
}
