package coldfusion.runtime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between the server's value types.
 */
public final class Cast {

    private Cast() {
    }

    /**
     * A value as text; a whole double has no fraction, null is "".
     */
    public static String _String(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
        }
        return value.toString();
    }

    /**
     * A value as a number: a Number, a Boolean (1 or 0) or numeric text; anything else throws
     * NumberConversionException.
     */
    public static double _double(Object value) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? 1 : 0;
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new NumberConversionException(value);
        }
    }

    /**
     * A value as a whole number; a fraction is dropped.
     */
    public static int _int(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : (int) _double(value);
    }

    /**
     * A value as a boolean: a Boolean, "true"/"yes"/"false"/"no" in any case, or a number (zero
     * is false); anything else throws NumberConversionException.
     */
    public static boolean _boolean(Object value) {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        String text = String.valueOf(value).trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes"))
            return true;
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no"))
            return false;
        return _double(value) != 0;
    }

    /**
     * A value as a date: a Date, a Calendar, or text in ISO form (2024-01-05, 2024-01-05 10:00:00,
     * 2024-01-05T10:00:00) or as 01/05/2024; anything else throws DateStringConversionException.
     */
    public static Date _Date(Object value) {
        if (value instanceof Date)
            return (Date) value;
        if (value instanceof Calendar)
            return ((Calendar) value).getTime();
        String text = String.valueOf(value).trim();
        for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy" }) {
            Date date = OleDateTime.parse(text, pattern, Locale.getDefault(Locale.Category.FORMAT));
            if (date != null)
                return date;
        }
        throw new DateStringConversionException(value);
    }

    /**
     * A value that is not a date.
     */
    public static class DateStringConversionException extends DateConversionException {
        public Object value;

        public DateStringConversionException(Object value) {
            this.value = value;
        }
    }

    /**
     * A value that is not a number.
     */
    public static class NumberConversionException extends ApplicationException {
        public Object value;

        public NumberConversionException(Object value) {
            this.value = value;
        }
    }

    /**
     * A value that cannot be made a date.
     */
    public static class DateConversionException extends ApplicationException {
    }
}
