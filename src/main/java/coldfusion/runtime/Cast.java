package coldfusion.runtime;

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
}
