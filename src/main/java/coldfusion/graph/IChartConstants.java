/*
 * Holds the string values for chart option keys, render targets, image formats, chart types,
 * effects and marker shapes as named constants. Any class can read them as IChartConstants.NAME,
 * and a class that implements the interface can use the simple name. Interface fields are
 * implicitly public, static and final, so each value here is a compile-time constant that is
 * copied into the classes that read it, and changing a value means recompiling those classes.
 * Values are lowercase, and compound keys are joined with hyphens.
 */
package coldfusion.graph;

// String constants for ZingChart options
public interface IChartConstants {

// WEBRENDERTYPE
    public static final String HTML = "html";
    public static final String FLASH = "flash";
    public static final String CANVAS = "canvas";
    public static final String SVG = "svg";
    public static final String VML = "vml";
    public static final String AUTO = "auto";
    /**
     * The graphing service's generateBytes compares graphType, ignoring case, with the literals
     * "png" and "jpg" rather than with these constants, so editing JPG or PNG here does not change
     * which formats it writes.
     */
    public static final String JPG = "jpg";
    public static final String PNG = "png";

// Start of ZingChart recognized words
// Containers
    public static final String GRAPHSET = "graphset";
    public static final String SERIES = "series";
    /**
     * VALUES and VALUE, further down, differ only by the final s; they are separate keys and never
     * compare equal.
     */
    public static final String VALUES = "values";
    public static final String GOALS = "goals";

// Basic property fields
    public static final String TEXT = "text";
    public static final String TYPE = "type";
    public static final String TITLE = "title";

// Graph pane scales
    public static final String SCALES = "scales";
    /**
     * The second-axis keys append "-2" to the base keys, so SCALE_X_2 is SCALE_X + "-2", giving
     * "scale-x-2". SCALE_K and SCALE_R share the "scale-" prefix, while SCALE has no suffix.
     */
    public static final String SCALE_X = "scale-x";
    public static final String SCALE_Y = "scale-y";
    public static final String SCALE_X_2 = "scale-x-2";
    public static final String SCALE_Y_2 = "scale-y-2";
    public static final String SCALE_K = "scale-k";
    public static final String SCALE = "scale";
    public static final String SCALE_R = "scale-r";

// Common object properties
    public static final String LABEL = "label";
    public static final String BACKGROUND_COLOR = "background-color";
    public static final String BACKGROUND = "background";
    public static final String CROSSHAIR = "crosshair";
    public static final String ARROWS = "arrows";
    public static final String OFFSET = "offset";
    public static final String GUIDE = "guide";
    /**
     * LINE_WIDTH is a different key from the plain WIDTH further down, so matching one does not
     * match the other.
     */
    public static final String LINE_WIDTH = "line-width";
    public static final String MIN_VALUE = "min-value";
    public static final String MAX_VALUE = "max-value";
    public static final String ITEM = "item";
    public static final String FONT_FAMILY = "font-family";
    public static final String FONT_SIZE = "font-size";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String UNDERLINE = "underline";
    public static final String MAX_LABELS = "max-labels";
    public static final String TOOLTIP_TEXT = "tooltip-text";
    public static final String GOAL = "goal";
    public static final String COLOR = "color";
    /**
     * COLOR1 and COLOR2 carry a hyphenated digit, "color-1", and the background variants below
     * reuse that spelling.
     */
    public static final String COLOR1 = "color-1";
    public static final String COLOR2 = "color-2";
    public static final String FIT = "fit";
    public static final String IMAGE = "image";
    public static final String POSITION = "position";
    public static final String REPEAT = "repeat";
    public static final String TRANSPARENT = "transparent";
    /**
     * Formed as "background-" + COLOR1, giving "background-color-1", not "background-color1".
     */
    public static final String BACKGROUND_COLOR1 = "background-color-1";
    public static final String BACKGROUND_COLOR2 = "background-color-2";
    /**
     * Each of these equals "background-" followed by the plain key above it: "background-" + FIT
     * gives "background-fit", and the same holds for IMAGE, POSITION, REPEAT and TRANSPARENT.
     */
    public static final String BACKGROUND_FIT = "background-fit";
    public static final String BACKGROUND_IMAGE = "background-image";
    public static final String BACKGROUND_POSITION = "background-position";
    public static final String BACKGROUND_REPEAT = "background-repeat";
    public static final String BACKGROUND_TRANSPARENT = "background-transparent";
    public static final String BORDER = "border";
    public static final String RADIUS = "radius";
    public static final String WIDTH = "width";
    /**
     * BORDER_COLOR, BORDER_RADIUS and BORDER_WIDTH are BORDER + "-" + COLOR, RADIUS or WIDTH, for
     * example "border-radius".
     */
    public static final String BORDER_COLOR = "border-color";
    public static final String BORDER_RADIUS = "border-radius";
    public static final String BORDER_WIDTH = "border-width";
    public static final String BEVEL = "bevel";
    public static final String BLUR_X = "blur-x";
    public static final String BLUR_Y = "blur-y";
    public static final String DISTANCE = "distance";
    /**
     * The bevel keys prefix "bevel-" to ANGLE, BLUR_X, BLUR_Y, COLOR and DISTANCE. For example,
     * BEVEL_BLUR_X is "bevel-" + "blur-x", giving "bevel-blur-x".
     */
    public static final String BEVEL_ANGLE = "bevel-angle";
    public static final String BEVEL_BLUR_X = "bevel-blur-x";
    public static final String BEVEL_BLUR_Y = "bevel-blur-y";
    public static final String BEVEL_COLOR = "bevel-color";
    public static final String BEVEL_DISTANCE = "bevel-distance";
    public static final String FILL = "fill";
    public static final String ANGLE = "angle";
    public static final String OFFSET_X = "offset-x";
    public static final String OFFSET_Y = "offset-y";
    /**
     * FILL_ANGLE, FILL_OFFSET_X and FILL_OFFSET_Y are FILL + "-" + ANGLE, OFFSET_X or OFFSET_Y.
     */
    public static final String FILL_ANGLE = "fill-angle";
    public static final String FILL_OFFSET_X = "fill-offset-x";
    public static final String FILL_OFFSET_Y = "fill-offset-y";
    public static final String LINE_COLOR = "line-color";
    public static final String MIXED = "mixed";
    public static final String LEGEND = "legend";
    public static final String SIZE = "size";
    public static final String JOIN = "join";
    public static final String CHART = "chart";
    public static final String ALPHA = "alpha";
    public static final String PLOT = "plot";
    public static final String PLOTAREA = "plotarea";
    public static final String PREVIEW = "preview";
    /**
     * The axis names have no hyphen, so XAXIS ("xaxis") and SCALE_X ("scale-x") are distinct
     * strings, and a comparison against one never accepts the other.
     */
    public static final String XAXIS = "xaxis";
    public static final String YAXIS = "yaxis";
    public static final String XAXIS2 = "xaxis2";
    public static final String YAXIS2 = "yaxis2";
    public static final String TOOLTIP = "tooltip";
    public static final String ZOOM = "zoom";
    public static final String REFRESH = "refresh";
    public static final String DATAURL = "dataurl";
    public static final String URL = "url";
    public static final String FULL = "full";
    public static final String LABELS = "labels";
    public static final String ASPECT = "aspect";
    public static final String SPLINE = "spline";
    public static final String STEPPED = "stepped";
    public static final String MARKER = "marker";
    public static final String ANIMATE = "animate";
    public static final String HOVERMARKER = "hovermarker";
    public static final String EFFECT = "effect";
    public static final String SPEED = "speed";
    public static final String SHADOW = "shadow";
    public static final String SHADOW_ALPHA = "shadow-alpha";
    public static final String LINE = "line";
    public static final String CURVE = "curve";
    public static final String STEP = "step";
    public static final String CONE = "cone";
    public static final String CYLINDER = "cylinder";
    public static final String PYRAMID = "pyramid";
    public static final String SCATTER = "scatter";
    public static final String BUBBLE = "bubble";
    public static final String GAUGE = "gauge";
    public static final String VENN = "venn";
    /**
     * The "h" and "v" prefixes make distinct strings from the unprefixed FUNNEL, and the same
     * holds for HBULLET, VBULLET and BULLET.
     */
    public static final String HFUNNEL = "hfunnel";
    public static final String VFUNNEL = "vfunnel";
    public static final String FUNNEL = "funnel";
    public static final String PIANO = "piano";
    public static final String BAR = "bar";
    public static final String PIE = "pie";
    public static final String RADAR = "radar";
    public static final String AREA = "area";
    public static final String VBULLET = "vbullet";
    public static final String HBULLET = "hbullet";
    public static final String BULLET = "bullet";
    /**
     * HBAR and HORIZONTALBAR are different strings; accepting both spellings takes two
     * comparisons.
     */
    public static final String HBAR = "hbar";
    public static final String HORIZONTALBAR = "horizontalbar";
    public static final String NESTEDPIE = "nestedpie";
    /**
     * Each 3D type is the base type followed by THREE_D, for example BAR + "3d" gives "bar3d" and
     * LINE + "3d" gives "line3d".
     */
    public static final String BAR3D = "bar3d";
    public static final String PIE3D = "pie3d";
    public static final String STEP3D = "step3d";
    public static final String CURVE3D = "curve3d";
    public static final String LINE3D = "line3d";
    public static final String DEFAULT = "default";
    /**
     * These effect names join their words without hyphens, so the value is "slidedown", not
     * "slide-down".
     */
    public static final String STRETCH_VERTICAL = "stretchvertical";
    public static final String STRETCH_HORIZONTAL = "stretchhorizontal";
    public static final String SLIDE_DOWN = "slidedown";
    public static final String SLIDE_UP = "slideup";
    public static final String SLIDE_RIGHT = "slideright";
    public static final String SLIDE_LEFT = "slideleft";
    public static final String NONE = "none";
    /**
     * MARKER_DEFAULT and CIRCLE below both hold "circle". They compare equal, and with == as well,
     * since string constants are interned, but editing one leaves the other unchanged.
     */
    public static final String MARKER_DEFAULT = "circle";
    public static final String SLICED = "sliced";
    public static final String SOLID = "solid";
    public static final String CLUSTER = "cluster";
    public static final String STACKED = "stacked";
    public static final String PERCENT = "percent";
    public static final String SQUARE = "square";
    public static final String RECTANGLE = "rectangle";
    public static final String TRIANGLE = "triangle";
    public static final String DIAMOND = "diamond";
    public static final String CIRCLE = "circle";
    public static final String PLUS = "plus";
    public static final String CROSS = "cross";
    public static final String VALUE = "value";
    public static final String ROWLABEL = "rowlabel";
    public static final String COLUMNLABEL = "columnlabel";
    public static final String PATTERN = "pattern";
    /**
     * COMMA is the only value in the interface that is punctuation rather than a word; it holds a
     * single comma character.
     */
    public static final String COMMA = ",";
    public static final String THREE_D = "3d";
// End of ZingChart

}
