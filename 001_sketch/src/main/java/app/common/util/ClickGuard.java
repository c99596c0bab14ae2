package app.common.util;

import android.os.SystemClock;

/**
 * Drops a second tap within 500 ms.
 */
public class ClickGuard {
    private static long last;

    public static boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long d = now - last;
        if (0 < d && d < 500) {
            return true;
        }
        last = now;
        return false;
    }
}
