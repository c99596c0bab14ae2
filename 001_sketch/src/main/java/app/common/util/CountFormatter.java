package app.common.util;

/**
 * Counts as plain digits (read back with Integer.valueOf by some screens).
 */
public class CountFormatter {

    public static String format(int count) {
        return String.valueOf(count);
    }
}
