package coldfusion.graph;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The rules for the chart attributes that take one of a few words.
 */
public class Graph {

    private static final List<String> pieSliceStyles = Arrays.asList("solid", "sliced");

    private static final List<String> placeStyles = Arrays.asList("default", "cluster", "stacked", "percent");

    /**
     * "solid" or "sliced", in any case.
     */
    public static boolean isValidPieSliceStyle(String style) {
        return pieSliceStyles.contains(style.toLowerCase(Locale.ENGLISH));
    }

    /**
     * "default", "cluster", "stacked" or "percent", in lower case.
     */
    public static boolean isValidPlaceStyle(String style) {
        return placeStyles.contains(style);
    }

    public static class InvalidGraphPieSliceStyleException extends GraphException {
        public String style;

        public InvalidGraphPieSliceStyleException(String style) {
            this.style = style;
        }
    }
}
