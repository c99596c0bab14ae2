package app.common.util;

import java.util.Map;

/**
 * Reads values of the server's row maps.
 */
public class MapValueReader {

    /** "" when absent or null. */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** 0 when absent or not a number. */
    public static int getInt(Map<String, ?> map, String key) {
        return getInt(map, key, 0);
    }

    /** defaultValue when absent or not a number. */
    public static int getInt(Map<String, ?> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** A Boolean as it is, else the text "true" (any case); false when absent. */
    public static boolean getBoolean(Map<String, ?> map, String key) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /** The value as it came. */
    public static Object getValue(Map<String, ?> map, String key) {
        return map.get(key);
    }
}
