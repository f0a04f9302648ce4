package coldfusion.graph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names the charting engine's JSON gives the chart tags' attributes, and the numbers of its
 * animation effects.
 */
public class ChartAttributeMapper implements IChartConstants {

    private static final Map<String, String> names = new HashMap<String, String>();

    /** the keys each map attribute may hold, each written as "attribute-key" */
    private static final Map<String, List<String>> keys = new HashMap<String, List<String>>();

    private static final Map<String, Integer> effects = new HashMap<String, Integer>();

    static {
        names.put(XAXIS, SCALE_X);
        names.put(YAXIS, SCALE_Y);
        names.put(XAXIS2, SCALE_X_2);
        names.put(YAXIS2, SCALE_Y_2);
        names.put("aspect3d", "3d-aspect");
        names.put(CROSSHAIR, "crosshair-x");
        names.put(HOVERMARKER, "hover-marker");

        keys.put(BACKGROUND, Arrays.asList(COLOR, COLOR1, COLOR2, FIT, IMAGE, POSITION, REPEAT, TRANSPARENT));
        keys.put(BORDER, Arrays.asList(COLOR, RADIUS, WIDTH));
        keys.put(BEVEL, Arrays.asList(ANGLE, BLUR_X, BLUR_Y, COLOR, DISTANCE));
        keys.put(FILL, Arrays.asList(ANGLE, OFFSET_X, OFFSET_Y));
        keys.put(SHADOW, Arrays.asList(ALPHA, ANGLE, "blur", COLOR, DISTANCE));

        // the engine's effect numbers; a slide is named by the way it moves (slidedown comes in
        // from the top)
        effects.put(STRETCH_VERTICAL, 2);
        effects.put(STRETCH_HORIZONTAL, 7);
        effects.put(SLIDE_RIGHT, 8);
        effects.put(SLIDE_LEFT, 9);
        effects.put(SLIDE_DOWN, 10);
        effects.put(SLIDE_UP, 11);
    }

    /**
     * The engine's name of an attribute ({"xaxis"} gives "scale-x") or of a key of a map
     * attribute ({"border", "color"} gives "border-color"); null when it has none.
     */
    public static String getChartEngineAttributeName(String[] path) {
        if (path.length == 1)
            return names.get(path[0].toLowerCase());
        List<String> allowed = keys.get(path[0].toLowerCase());
        String key = path[1].toLowerCase();
        return allowed != null && allowed.contains(key) ? path[0].toLowerCase() + "-" + key : null;
    }

    /**
     * The engine's number of an animation effect, such as "slideUp"; -1 when it has none.
     */
    public static int getAnimateEffect(String effect) {
        Integer number = effects.get(effect.toLowerCase());
        return number == null ? -1 : number.intValue();
    }
}
