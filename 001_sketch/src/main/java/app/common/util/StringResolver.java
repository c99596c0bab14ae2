package app.common.util;

import android.content.Context;

/**
 * Looks up the app's strings.
 */
public class StringResolver {
    private static final StringResolver INSTANCE = new StringResolver();

    public static StringResolver getInstance() {
        return INSTANCE;
    }

    public String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public String getFormattedString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }
}
