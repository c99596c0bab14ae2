package app.common.util;

import java.util.Locale;

/**
 * Counts as plain digits (read back with Integer.valueOf by some screens), and file sizes.
 */
public class CountFormatter {

    public static String format(int count) {
        return String.valueOf(count);
    }

    /** A file size in B, KB or MB. */
    public static String formatFileSize(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1048576) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / 1048576f);
    }
}
