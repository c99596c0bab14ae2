package app.common.util;

import android.os.SystemClock;

/**
 * Drops a second tap within 500 ms.
 */
public class ClickGuard {
    // Far in the past, so the first tap passes whatever the clock reads.
    private static long last = Long.MIN_VALUE / 2;

    public static boolean isDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - last;
        if (0 < elapsed && elapsed < 500) {
            return true;
        }
        last = now;
        return false;
    }
}
