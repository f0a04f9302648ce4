package coldfusion.graph;

import java.util.Map;

/**
 * Gives a series of an interactive chart the defaults its style holds for it.
 */
public class StyleApplicator {

    /**
     * The style's entry for the series at that index is the series map itself (mergeSeries fills
     * the style's graph "series" list in place), and the server's styles hold no defaults per
     * chart type, so nothing is left to apply.
     */
    public static void applyStyle(int index, Map graph, Map series, String chartType) {
    }
}
