package app.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates: now in a pattern, or a date text re-formatted.
 */
public class DateFormatter {

    public DateFormatter() {
    }

    public String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public String format(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    /** value is read as yyyyMMddHHmmss; returned unchanged when it is not. */
    public String formatDate(String value, String pattern) {
        if (value == null || !value.matches("\\d{14}")) {
            return value;
        }
        try {
            Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(value);
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (ParseException e) {
            return value;
        }
    }
}
