package coldfusion.util;

import coldfusion.runtime.OleDateTime;

import java.util.Date;
import java.util.Locale;

/**
 * Reading of dates and times written as text.
 */
public class DateUtils {

    /** the forms of a time alone */
    private static final String[] TIMES = { "h:mm:ss a", "h:mm a", "H:mm:ss", "H:mm" };

    /**
     * Reads a date, with or without a time (see OleDateTime.parseCrazyDate), or a time alone,
     * such as "2:30:00 PM" or "14:30", on 1 January 1970.
     */
    public static Date parseDateTime(String text) {
        try {
            return OleDateTime.parseCrazyDate(text);
        } catch (OleDateTime.DateParseException e) {
            return parseDateTime(text, Locale.ENGLISH);
        }
    }

    /**
     * Reads a time alone, its AM and PM in the locale's words; other text gives
     * OleDateTime.DateParseException.
     */
    public static Date parseDateTime(String text, Locale locale) {
        for (String pattern : TIMES) {
            Date date = OleDateTime.parse(text.trim(), pattern, locale);
            if (date != null)
                return date;
        }
        throw new OleDateTime.DateParseException(text);
    }
}
