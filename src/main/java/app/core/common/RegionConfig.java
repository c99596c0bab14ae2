package app.core.common;

import java.util.Locale;

/** The user's country, written into new signing certificates. */
public class RegionConfig {
    public static String countryCode = Locale.getDefault().getCountry();
}
