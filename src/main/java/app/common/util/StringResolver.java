package app.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import sketch.common.core.XmlParser;

/**
 * Looks up the app's strings: in the installed language pack when one is installed and has the
 * string, else in the app's resources. A pack install records its code and version in the store
 * "L01" (L01I2, L01I3) and its file at AdConfig.getLanguageFilePath(); the file is read again
 * whenever the store names another install.
 */
public class StringResolver {
    private static final StringResolver INSTANCE = new StringResolver();

    private String installedKey = "";
    private Map<String, String> installedStrings = new HashMap<>();

    public static StringResolver getInstance() {
        return INSTANCE;
    }

    public String getString(Context context, int resId) {
        String text = getInstalledString(context, resId);
        return text != null ? text : context.getString(resId);
    }

    public String getFormattedString(Context context, int resId, Object... args) {
        String text = getInstalledString(context, resId);
        return text != null ? String.format(text, args) : context.getString(resId, args);
    }

    /** The installed pack's text for the resource's name, or null. */
    private String getInstalledString(Context context, int resId) {
        SharedPreferences store = context.getSharedPreferences("L01", Context.MODE_PRIVATE);
        String languageCode = store.getString("L01I2", "");
        String key = languageCode + "\n" + store.getString("L01I3", "");
        if (!key.equals(installedKey)) {
            installedKey = key;
            installedStrings = new HashMap<>();
            if (!languageCode.isEmpty()) {
                try {
                    installedStrings = new XmlParser().read(new FileUtil().readFile(AdConfig.getLanguageFilePath()));
                } catch (IllegalArgumentException e) {
                    // No readable pack: the app's own strings answer.
                }
            }
        }
        return installedStrings.get(context.getResources().getResourceEntryName(resId));
    }
}
