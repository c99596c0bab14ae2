package app.common.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small key/value store (SharedPreferences of the given name); nothing is written until commit.
 */
public class LocalDatabase {
    private final SharedPreferences.Editor editor;

    public LocalDatabase(Context context, String name) {
        editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }

    public void clear() {
        editor.clear();
    }

    /** Integers are stored as ints, anything else as its text. */
    public void put(String key, Object value) {
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
    }

    public void commit() {
        editor.commit();
    }
}
