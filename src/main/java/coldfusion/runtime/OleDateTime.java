package coldfusion.runtime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time of the runtime, and the lenient reading of dates written as text.
 */
public class OleDateTime extends Date {

    private static final long serialVersionUID = 1L;

    /** the forms of a date; "yy" takes a two-digit year in the current century, or four digits */
    private static final String[] DATES = { "M/d/yy", "M-d-yy", "M.d.yy", "yy-M-d", "yy/M/d", "MMM d, yy", "MMM d yy",
            "d MMM yy", "d-MMM-yy", "EEE, MMM d, yy", "EEE, d MMM yy" };

    /** the forms of a time that may follow a date */
    private static final String[] TIMES = { "", " H:mm", " H:mm:ss", " h:mm a", " h:mm:ss a" };

    /** whole forms: ISO 8601 and Date.toString */
    private static final String[] DATE_TIMES = { "yy-M-d'T'H:mm:ss", "EEE MMM d H:mm:ss zzz yy" };

    public OleDateTime(long time) {
        super(time);
    }

    /**
     * Reads a date, with or without a time, in any of the common forms: month/day/year with
     * "/", "-" or "." between them, year-month-day, month names or their short forms in any
     * case ("Dec 25, 2025", "25 december 2025"), an ISO 8601 date-time and the form of
     * Date.toString. Spaces around the text are ignored; text of no such form gives
     * DateParseException.
     */
    public static Date parseCrazyDate(String text) {
        String value = text.trim();
        for (String date : DATES) {
            for (String time : TIMES) {
                Date parsed = parse(value, date + time, Locale.ENGLISH);
                if (parsed != null)
                    return new OleDateTime(parsed.getTime());
            }
        }
        for (String dateTime : DATE_TIMES) {
            Date parsed = parse(value, dateTime, Locale.ENGLISH);
            if (parsed != null)
                return new OleDateTime(parsed.getTime());
        }
        throw new DateParseException(text);
    }

    /**
     * The date of the whole text in the form, read strictly with the locale's words, or null.
     */
    public static Date parse(String text, String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date == null || position.getIndex() != text.length() ? null : date;
    }

    /**
     * Text that is no date.
     */
    public static class DateParseException extends ApplicationException {
        public String value;

        public DateParseException(String value) {
            this.value = value;
        }
    }
}
