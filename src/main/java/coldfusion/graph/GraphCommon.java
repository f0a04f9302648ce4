/*
 * Maps the sixteen colour names a page may give to their "#RRGGBB" codes, and defines the errors
 * the chart models raise for a rejected colour, chart type, placement style or marker style. Each
 * error keeps the rejected value in a public field.
 */
package coldfusion.graph;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the chart models share: the colour names a page may give, and the errors of their
 * attributes.
 */
public class GraphCommon {

    private static final Map<String, String> colors = new HashMap<String, String>();

    static {
        // The entries alternate name and code, and the loop below reads them two at a time. The
        // names are in lower case so the lookup can match them after lower-casing its input.
        String[] named = { "aqua", "#00FFFF", "black", "#000000", "blue", "#0000FF", "fuchsia", "#FF00FF",
                "gray", "#808080", "green", "#008000", "lime", "#00FF00", "maroon", "#800000", "navy", "#000080",
                "olive", "#808000", "purple", "#800080", "red", "#FF0000", "silver", "#C0C0C0", "teal", "#008080",
                "white", "#FFFFFF", "yellow", "#FFFF00" };
        for (int i = 0; i < named.length; i += 2)
            colors.put(named[i], named[i + 1]);
    }

    /**
     * The "#RRGGBB" form of a colour name, such as "#FF0000" for "Red".
     */
    public static String getHexColor(String color) throws UnsupportedColorException {
        // English lower-casing makes "Red" and "RED" match "red", and keeps names with an "i" such
        // as "LIME" matching under a locale with other casing rules. A value already in "#RRGGBB"
        // form is not a key, so it is rejected like any unknown name.
        String hex = colors.get(color.toLowerCase(Locale.ENGLISH));
        if (hex == null)
            throw new UnsupportedColorException(color);
        return hex;
    }

    public static class UnsupportedColorException extends GraphException {
        public String color;

        public UnsupportedColorException(String color) {
            this.color = color;
        }
    }

    public static class InvalidChartTypeException extends GraphException {
        public String type;

        public InvalidChartTypeException(String type) {
            this.type = type;
        }
    }

    public static class InvalidPlaceStyleException extends GraphException {
        public String placeStyle;

        public InvalidPlaceStyleException(String placeStyle) {
            this.placeStyle = placeStyle;
        }
    }

    public static class InvalidMarkerStyleException extends GraphException {
        public String markerStyle;

        public InvalidMarkerStyleException(String markerStyle) {
            this.markerStyle = markerStyle;
        }
    }
}
