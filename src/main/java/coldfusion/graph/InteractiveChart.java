/*
 * Builds the JSON configuration and the HTML/script markup for a client-rendered chart. Setters
 * record chart attributes, many as byte flags where -1 means unset, and addChartSeries collects
 * the series. mergeJSON loads a style template through StyleFileResolver, edits the first graph of
 * its "graphset" list in a fixed order (title, 3D, legend, engine maps, colours, markers, fonts,
 * series, derived type, query items, axes), then serializes the whole template. chartRenderer
 * writes the script imports into the page head, embeds the merged JSON as an escaped JS string,
 * and returns a ready handler plus the container div. Static tables map accepted chart type,
 * renderer and format names to engine values.
 */
package coldfusion.graph;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.util.IOUtils;
import coldfusion.util.RuntimeWrapper;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All configuration lives in instance fields, so each instance describes one chart; mergeJSON
 * reads those fields and never changes them except style, itemList and what the setters' maps
 * hold.
 */
public class InteractiveChart implements IChart, IChartConstants {

    private Logger logger = CFLogs.APPLICATION_LOG;
    /**
     * When set, this is the container div id; otherwise emitChartID builds one from CHART_DIV_ID
     * and serialID.
     */
    private String id;
    private String style;
    /**
     * Suffix for the generated div id and JS variable name, so instances with different serialIDs
     * emit different names on the same page.
     */
    private int serialID;

    /**
     * Defines the merged html5 library JS path to be used for rendering.
     */
    public static final String ZC_HTML5_JS = "/chart/cfchart-html.js";
    
	/**
	 * Imported after the charting library files in chartRenderer, in the order listed there.
	 */
	public static final String CFCHART_JS = "/chart/cfchart.js";
    
    /**
     * Defines the license JS path to be used for rendering.
     */
    public static final String ZC_LICENSE_JS = "/chart/license.js";

    /**
     * Defines the charting library JS path to be used for rendering.
     */
    public static final String ZC_LITE_JS = "/chart/cfchart-lite.js";

    /**
     * Defines the non-html5 charting library path.
     */
    public static final String ZC_SWF_PATH = "chart/cfchart.swf";

    /**
     * Default behaviour configurations for the charting library.
     */
    private static final String ZC_DEFAULTS =
		        "{ \"loader\" : {\t" +
							"\"gui\" : {" +
								" \"context-menu\" : { \"visible\" : true }," +
								"\"behaviors\" : [\t" +
									"{\"id\" : \"BugReport\", \"enabled\" : \"none\" }, " +
									"{\"id\" : \"Print\", \"enabled\" : \"none\" } " +
												 "] " +
							 		"} " +
					  			"} " +
					"}";
	
	/**
	 * Defines the path of the charting library to be used for rendering.
	 */
	public static final String ZC_SWF;

    /**
     * Indents the render call in the generated script.
     */
    private static final char TAB = '\t';
	
    static {
        // The base script directory comes from the runtime service; a null or blank value falls
        // back to the default directory, and a trailing slash is added because ZC_SWF_PATH has no
        // leading one, so "/scripts" gives "/scripts/chart/cfchart.swf".
        String scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        if(scriptSrc == null || scriptSrc.trim().length() == 0) {
            scriptSrc = "/CFIDE/scripts/";
        }
        if (!scriptSrc.endsWith("/")) {
            scriptSrc = scriptSrc + "/";
        }
        ZC_SWF = scriptSrc + ZC_SWF_PATH;
    }

    
    
    /**
     * Order matters: each series' index is passed to merge as its series number, and whether there
     * is one series or several changes type derivation and axis handling.
     */
    List<ChartSeries>  seriesValueList = new ArrayList<ChartSeries>();
    private int                 height = 240;
    private int                  width = 320;
    private String             title;
    private ResultSet         query ;
    private String        itemColumn;
    private List<Object>      itemList;
    private String                type;
    private String        originalType;
    private String          xAxisTitle;
    private String          yAxisTitle;
    private boolean             show3D;
    /**
     * These byte flags hold -1 for unset, 1 for true and 0 for false; each handler returns early
     * on -1 so the template's own setting survives.
     */
    private byte           showLegend  = -1;
    private byte          showMarkers  = -1;
    private byte           showBorder  = -1;
    private byte            fontBold   = -1;
    private byte          fontItalic   = -1;
    private byte      showXGridlines  = -1;
    private byte      showYGridlines  = -1;
    private String     backgroundColor;
	/**
	 * Used as the client output only when format is "html"; setRenderer replaces it with the
	 * table's lowercase value.
	 */
	private String            renderer = "auto";
    private Map<String, Integer> aspect3d;
    /**
     * -1 marks unset, so mergeDirectChartingEngineAttributes writes alpha only for other values.
     */
    private double               alpha = -1;
    private Map<String, Object>  legend;
    private Map<String, Object>  plot;
    private Map<String, Object>  plotarea;
    private Map<String, Object>  preview;
    private Map<String, Object>  xaxis;
    private Map<String, Object>  yaxis;
    private Map<String, Object>  xaxis2;
    private Map<String, Object>  yaxis2;
    private Map<String, Object>  tooltip;
    private Map<String, Object>  zoom;
    private Map<String, Object>  refresh;
    private List<Map<String, Object>> labels;
    private Map<String, String>  background;
    private Map<String, String>  border;
    private Map<String, String>  fill;
    /**
     * Whole title object; handleTitle uses it only when the text title is null or empty.
     */
    private Map                  titleMap;
    /**
     * Either a Map of bevel sub-attributes or a value Cast can turn into a boolean;
     * mergeDirectChartingEngineAttributes handles both forms.
     */
    private Object               bevel;
    private Map<String, Object>  crosshair;
    private List<Map<String, Object>> arrows;
	private List<Object>      xaxisvalues;
	private List<Object>      yaxisvalues;
    private String dataBackgroundColor;
    private int               markerSize     = -1;
    private String            pieSliceStyle;
    private String            placeStyle;
    private String            tipBackgroundColor;
    /**
     * -1 marks unset for both limits, so mergeAxisValues writes min-value or max-value only for
     * other values.
     */
    private double            scaleFrom = -1;
    private double            scaleTo   = -1;
    private String            font;
    private int               fontSize  = -1;
    private String            foreGroundColor;
    private int               numGridLines = -1;

    /**
     * Comma-separated pair of axis names; when present it suppresses the automatic plot scales
     * chosen for secondary axes.
     */
    private String            scales;
    private String            format;
    /**
     * Chooses which format table setImageFormat and isValidFormat use, so it must be set before
     * setImageFormat.
     */
    private boolean           serverSideChart = false;
    /**
     * Filled by setRefresh from a "full" refresh map's url and emitted as the render call's
     * dataurl.
     */
    private String            dataurl;

    private static final String CHART_DIV_ID = "cfchart";

    private static final String JSONCONFIG = "jsonConfig";

    /**
     * Keys are the accepted lowercase type names, values the engine type. Aliases collapse here:
     * horizontalbar to hbar, bullet to vbullet, funnel to vfunnel, curve and step to line,
     * cylinder, cone and pyramid to bar3d. handleShow3D also looks up value + "3d" to find a 3D
     * variant.
     */
    private static HashMap<String, String> chartTypes;


    public static HashMap<String, String> renderers;


    public static HashMap<String, String> clientFormats;

    
    public static HashMap<String, String> serverFormats;

    static {

        chartTypes = new HashMap<String, String>(30);

        // 3D names map to themselves, so a 3D type passed through handleShow3D keeps its own name.
        chartTypes.put("pie3d"			    , "pie3d");
        chartTypes.put("area3d"			    , "area3d");
        chartTypes.put("bar3d"			    , "bar3d");
        chartTypes.put("horizontalbar3d"    , "hbar3d");
        chartTypes.put("hbar3d"      		, "hbar3d");
        chartTypes.put("hfunnel3d"          , "hfunnel3d");
        chartTypes.put("vfunnel3d"          , "vfunnel3d");
        chartTypes.put("line3d"             , "line3d");
        chartTypes.put("area"               , "area");
        chartTypes.put("bar"                , "bar");
        chartTypes.put("bubble"             , "bubble");
        chartTypes.put("gauge"              , "gauge");
		chartTypes.put("horizontalbar"      , "hbar");
		chartTypes.put("hbar"      			, "hbar");
        chartTypes.put("hbullet"            , "hbullet");
        chartTypes.put("line"               , "line");
        chartTypes.put("nestedpie"          , "nestedpie");
        chartTypes.put("pie"                , "pie");
        chartTypes.put("radar"              , "radar");
        chartTypes.put("scatter"            , "scatter");
        chartTypes.put("vbullet"            , "vbullet");
        chartTypes.put("bullet"             , "vbullet");
        chartTypes.put("stock"              , "stock");
        chartTypes.put("venn"               , "venn");
        chartTypes.put("hfunnel"            , "hfunnel");
        chartTypes.put("vfunnel"            , "vfunnel");
        chartTypes.put("funnel"             , "vfunnel");
        chartTypes.put("piano"              , "piano");
        chartTypes.put("curve"              , "line");
        chartTypes.put("step"               , "line");
        chartTypes.put("cylinder"			, "bar3d");
        chartTypes.put("cone"				, "bar3d");
        chartTypes.put("pyramid"			, "bar3d");

        // Identity map: it lets setRenderer validate a name and store its lowercase form in one
        // lookup.
        renderers = new HashMap<String, String>(4);

        renderers.put("svg"		    , "svg");
        renderers.put("canvas"	    , "canvas");
        renderers.put("vml"	        , "vml");
        renderers.put("auto"        , "auto");

        renderers.put("flash"	    , "flash");

        // Client-side charts accept html or flash; server-side charts accept jpg or png.
        clientFormats = new HashMap<String, String>(2);
        
	    clientFormats.put("html"	, "html");
	    clientFormats.put("flash"	, "flash");
        
        serverFormats = new HashMap<String, String>(2);
        
        serverFormats.put("jpg"		, "jpg");
		serverFormats.put("png"		, "png");
    }

    /**
     * Exact, case-sensitive lookup; unknown names and null give null.
     */
    public static String getChartType(String chartType) {
        return chartTypes.get(chartType);
    }

    /**
     * The explicitly set type wins; otherwise the template graph's "type" value is used, which may
     * itself be null.
     */
    public String getChartType(Map<String, Object> graph) {
        String chartType = type;
        if(chartType == null) {
            chartType = (String) graph.get("type");
        }
        return chartType;
    }

    /**
     * Case-insensitive check against the chartTypes keys, so "HBar" is accepted.
     */
    public static boolean isValidChartType(String type) {
        if (chartTypes.containsKey(type.toLowerCase()))
            return true;
        return false;
    }

    public InteractiveChart(int serialID) {
        this.serialID = serialID;
    }

    /**
     * The 3D flag is copied only at add time, so setIs3D must be called before the series are
     * added for them to be marked 3D.
     */
    public void addChartSeries(ChartSeries chartSeries) {
        if (show3D) {
            chartSeries.setShow3D(true);
        }
        seriesValueList.add(chartSeries);
    }

    public void setQuery(ResultSet query) {
        this.query = query;
    }

    public ResultSet getQuery() {
        return query;
    }


	public void setId(String id) {
		this.id = id;
	}

    @Override
	public void setStyle(String styleTemplate) {
		this.style = styleTemplate;
	}

    /**
     * Returns exactly the merged JSON text from mergeJSON.
     */
    public String generateJS() throws FileNotFoundException {
        String chartJSON = mergeJSON();
        return chartJSON;
    }

	public String mergeJSON() throws FileNotFoundException{

		// With neither an explicit type nor a style, the style name is taken from the series types
		// in quick mode and then mapped through chartTypes, so a single "horizontalbar" series
		// selects the "hbar" style; an unmapped name is kept as is.
		if(type == null && this.style == null) {
            this.style = deriveChartType(null, true);
            String mappedType = getChartType(this.style);
            if (mappedType != null) {
                this.style = mappedType;
            }
        }

        // The resolver receives the explicit type and the style name and yields the template JSON
        // text.
        StyleFileResolver styleResolver = new StyleFileResolver(type, this.style);
        String style = styleResolver.readStyle();

        
        // The casts assume a top-level object with a "graphset" list; only its first graph is
        // edited, and because every step mutates that graph in place, serializing styleJSON at the
        // end picks up all changes.
        Object styleJSON = JSONManipulator.deserializeJSON(style);
        Map<String, Object> jsonMap = (Map<String, Object>) styleJSON;
        
        List<Map<String, Object>> graphset = (List<Map<String, Object>>) jsonMap.get("graphset");
        Map<String, Object> graph = graphset.get(0);
        
        handleTitle(graph);
        
        // Normalizes the graph type through chartTypes and applies the 3D variant, using the
        // explicit type when present.
        handleShow3D(graph, show3D, type != null ? type : (String) graph.get("type"));
        handleShowLegend(graph);
        // Runs after handleShowLegend, so a legend map from setLegend replaces whatever legend
        // that step kept or created.
        mergeDirectChartingEngineAttributes(graph);
        
        handleColor(graph, backgroundColor, "background-color");
        
        // plotarea may already be the map passed to setPlotarea, since that map is put into the
        // graph by reference; the colour is then written into it.
        if(dataBackgroundColor != null) {
        	handleColor(retrieveMapFragment(graph, "plotarea"), dataBackgroundColor, "background-color");
        }
        
        if(tipBackgroundColor != null) {
        	handleColor(retrieveMapFragment(graph, "tooltip"), tipBackgroundColor, "background-color");
        }
        
        // The marker, border, slice and placement handlers each do nothing when their setting is
        // unset.
        handleMarker(graph);

        // showBorder
        // pieSliceStyle
        // placeStyle
        // font, fontSize, fontBold, fontItalic
        // foreGroundColor

        handleShowBorder(graph);
        handlePieSliceStyle(graph);
        handlePlaceStyle(graph);

        // handleFont returns at once on null, so an unset font writes nothing; size and style
        // flags are passed as Integer and Boolean values.
        handleFont(graph, font, "font-family");
        if(fontSize != -1) {
            handleFont(graph, fontSize, "font-size");
        }

        if(fontBold != -1) {
            handleFont(graph, fontBold != 0, "bold");
        }

        if(fontItalic != -1) {
            handleFont(graph, fontItalic != 0, "italic");
        }

        // Foreground colour is written as "color" into the same text fragments that handleFont
        // covers.
        handleForegroundColor(graph, foreGroundColor, "color");

        // Merge chart series.
        int seriesSize = seriesValueList.size();
        // Series are merged while the graph type is still the template or explicit one;
        // deriveChartType runs only afterwards.
        for(int i = 0; i < seriesSize; i++) {
            merge(graph, seriesValueList.get(i), i, seriesSize);
        }

        // Full mode may now replace the graph type with the common series type or "mixed".
        deriveChartType(graph, false);

        // Merge query.
        if(getItemColumn() != null){
            // Rebuilds itemList from the query before mergeAxisValues reads it.
            processItemQueryData();
        }
        
        mergeAxisValues(graph);

        // The piano check uses the explicit type first, then the graph's type after derivation.
        if("piano".equalsIgnoreCase(getChartType(graph))) {
            constructAxisForPianoChart(graph, seriesValueList);
        }

        // The whole template root is serialized, so any further graphset entries are emitted
        // unchanged.
        String mergedStyle = JSONManipulator.serializeJSON(styleJSON);
        return mergedStyle;
	}

    /**
     * Puts one scale-y value per series, in series order, taken from each series label; a null
     * label is added as null.
     */
    private void constructAxisForPianoChart(Map<String, Object> graph, List<ChartSeries> seriesValueList) {

        int seriesSize = seriesValueList.size();
        List<Object> axisValues = new ArrayList<Object>();
        for(int i = 0; i < seriesSize; i++) {
            ChartSeries series = seriesValueList.get(i);
            axisValues.add(series.getLabel());
        }

        Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
        scaley.put("values", axisValues);
    }

	/**
	 * A non-empty text title keeps the template's title styling and replaces only its text, and
	 * titleMap is then ignored; with no text title, titleMap, when set, replaces the whole title
	 * object.
	 */
	private void handleTitle(Map<String, Object> graph) {

    	if(this.title == null || this.title.length() == 0) {
    		if(titleMap != null)
    			graph.put("title", titleMap);
    		
    		return;
    	}

        Map<String,String> title = (Map<String, String>) graph.get("title");

        if(title == null) {
            title = new HashMap<String, String>();
            graph.put("title", title);
        }

        title.put("text", this.title);
    }


    /**
     * Most maps set here replace the template fragment of the same name wholesale instead of
     * merging keys into it.
     */
    private void mergeDirectChartingEngineAttributes(Map<String, Object> graph) {

        if(legend != null) {
            graph.put("legend", legend);
        }

        if(aspect3d != null) {
            handleSingleLevelMappedAttributes(graph, aspect3d, "aspect3d");
        }

        if(alpha != -1) {
            graph.put("alpha", alpha);
        }

        if(plot != null) {
            graph.put("plot", plot);
        }

        if(plotarea != null) {
            graph.put("plotarea", plotarea);
        }

        if(preview != null) {
            graph.put("preview", preview);
        }

		// Axis "values" are converted to numbers where every item converts, written back into the
		// map passed to setXaxis, and the map is then stored under the name ChartAttributeMapper
		// gives for "xaxis".
		if(xaxis != null) {
			List<Object> valueList = (List<Object>) xaxis.get("values");
			xaxis.put("values", convertToNumberForList(valueList));
			handleSingleLevelMappedAttributes(graph, xaxis, "xaxis");
        }

		if(yaxis != null) {
			List<Object> valueList = (List<Object>) yaxis.get("values");
			yaxis.put("values", convertToNumberForList(valueList));
			handleSingleLevelMappedAttributes(graph, yaxis, "yaxis");
        }

        if(xaxis2 != null) {
			List<Object> valueList = (List<Object>) xaxis2.get("values");
			xaxis2.put("values", convertToNumberForList(valueList));
            handleSingleLevelMappedAttributes(graph, xaxis2, "xaxis2");
            // A secondary x axis picks plot scales automatically unless an explicit scales string
            // was set.
            autoCalculateScalesY(graph);
        }

        if(yaxis2 != null) {
			List<Object> valueList = (List<Object>) yaxis2.get("values");
			yaxis2.put("values", convertToNumberForList(valueList));
            handleSingleLevelMappedAttributes(graph, yaxis2, "yaxis2");
            // Runs after the xaxis2 step, so when both secondary axes are set this call decides
            // the final plot scales.
            autoCalculateScalesX(graph);
        }

        if(tooltip != null) {
            graph.put("tooltip", tooltip);
        }

        if(zoom != null) {
            graph.put("zoom", zoom);
        }

        if(refresh != null) {
            graph.put("refresh", refresh);
        }

        if(labels != null) {
            graph.put("labels", labels);
        }

        // These maps are flattened: each key is mapped through ChartAttributeMapper with its
        // parent name, and keys without a mapping are dropped.
        handleDoubleLevelMappedAttributes(graph, background, "background");
        handleDoubleLevelMappedAttributes(graph, border, "border");
        handleDoubleLevelMappedAttributes(graph, fill, "fill");

        // A bevel map turns bevel on and flattens its entries; any other non-null value is cast to
        // boolean, and a value that cannot be cast leaves "bevel" unset.
        if(bevel instanceof Map) {
            graph.put("bevel", true);
            handleDoubleLevelMappedAttributes(graph, (Map<String, String>) bevel, "bevel");
        }else if (bevel != null){

        	try {
				boolean bev = Cast._boolean(bevel);
				graph.put("bevel", bev);
			} catch (Exception e) {
				//Ignore
			}
        }

        if(crosshair != null) {
            handleSingleLevelMappedAttributes(graph, crosshair, "crosshair");
        }

        if(arrows != null) {
            graph.put("arrows", arrows);
        }

        if(scales != null) {
            // Explicit scales go into the plot fragment, as series=false selects it.
            handleScales(graph, scales, false);
        }
    }

    /**
     * All or nothing: ["1","2"] becomes two numbers, but if converting any item throws, as with
     * ["1","a"], the original list object is returned unchanged; null gives null.
     */
    private List<Object> convertToNumberForList(List<Object> list) {

		if(list ==  null){
			return null;
		}

		List<Object> convertedList = new ArrayList<Object>();
		for(Object aItem : list) {
			try {
				convertedList.add(ChartSeries._convertToNumber(aItem));
			} catch (Exception e) {
				// Keep the original values if any of them is not numeric.
				return list;
			}
		}
		
		return convertedList;
	}

	/**
	 * The scales string must split into exactly two entries or ScalesValueException is thrown.
	 * Each entry is lowercased, trimmed and resolved, so "X, y2" becomes "scale-x,scale-y-2". With
	 * series true the result goes into the given map itself, otherwise into its plot fragment.
	 */
	static void handleScales(Map<String, Object> graph, String scales, boolean series) {

        List<String> scalesList = ListFunc.ListToArray(scales, ",");

        if(scalesList.size() != 2) {
            throw new ScalesValueException(scales);
        }

        String axis1 = scalesList.get(0).toLowerCase().trim();
        String axis2 = scalesList.get(1).toLowerCase().trim();

        String scale1 = resolveAxis(axis1);
        String scale2 = resolveAxis(axis2);

        Map<String, Object> scalesParent = null;
        if(series) {
            scalesParent = graph;
        }else {
            scalesParent = retrieveMapFragment(graph, "plot");
        }
        scalesParent.put("scales", (scale1 + "," + scale2));
    }

    /**
     * Chooses the plot scales for a secondary x axis: primary y when yaxis or yaxisvalues is set,
     * else secondary y when yaxis2 is set; otherwise nothing is written.
     */
    private void autoCalculateScalesY(Map<String, Object> graph) {
        if(scales == null) {
            Map<String, Object> plot = retrieveMapFragment(graph, "plot");
            if(yaxis != null || yaxisvalues != null) {
                plot.put("scales", "scale-x-2,scale-y");
            }else if(yaxis2 != null) {
                plot.put("scales", "scale-x-2,scale-y-2");
            }
        }
    }

    /**
     * Mirror of autoCalculateScalesY for a secondary y axis: primary x when xaxis or xaxisvalues
     * is set, else secondary x when xaxis2 is set.
     */
    private void autoCalculateScalesX(Map<String, Object> graph) {
        if(scales == null) {
            Map<String, Object> plot = retrieveMapFragment(graph, "plot");
            if(xaxis != null || xaxisvalues != null) {
                plot.put("scales", "scale-x,scale-y-2");
            }else if(xaxis2 != null) {
                plot.put("scales", "scale-x-2,scale-y-2");
            }
        }
    }

    /**
     * Suffix checks are case-sensitive, so they rely on handleScales lowercasing first. The x and
     * y checks come before the "2" checks, but no "2" form ends in "xaxis" or "yaxis", so "xaxis2"
     * still reaches scale-x-2. Unrecognized names such as "scale-k" pass through unchanged.
     */
    private static String resolveAxis(String axis) {
        if(axis.equalsIgnoreCase("x") || axis.endsWith("xaxis")) {
            return "scale-x";
        }else if(axis.equalsIgnoreCase("y") || axis.endsWith("yaxis")) {
            return "scale-y";
        }else if(axis.endsWith("x-2") || axis.endsWith("x2") || axis.endsWith("xaxis2")) {
            return "scale-x-2";
        }else if(axis.endsWith("y-2") || axis.endsWith("y2") || axis.endsWith("yaxis2")) {
            return "scale-y-2";
        }
        else {
            return axis;
        }
    }

    /**
     * Null values are skipped; the name is translated through ChartAttributeMapper with a
     * one-element path, falling back to the original name when no mapping exists.
     */
    static void handleSingleLevelMappedAttributes(Map<String, Object> graph, Object attributeValue, String attributeName){
        if(attributeValue == null) {
            return;
        }
        
        String mappedName = ChartAttributeMapper.getChartEngineAttributeName(new String[] {attributeName});
        if(mappedName != null) {
            graph.put(mappedName, attributeValue);
        }else {
            graph.put(attributeName, attributeValue);
        }
    }

    /**
     * Unlike the single-level form, a key with no mapping is dropped and a null value is skipped;
     * values under keys containing "color" that do not start with "#" are converted through
     * ChartSeries.toHexColor.
     */
    static void handleDoubleLevelMappedAttributes(Map<String, Object> graph, Map<String, String> attributeMap, String attributeName){

        if(attributeMap == null) {
            return;
        }

        Iterator<String> iterator = attributeMap.keySet().iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();

            String mappedName = ChartAttributeMapper.getChartEngineAttributeName(new String[] {attributeName, key});

            if(mappedName != null) {
                String value = attributeMap.get(key);

                if(value != null) {
                    if(key.indexOf("color") != -1) {
                        if(value != null && !value.startsWith("#")) {
                            value = ChartSeries.toHexColor(value);
                        }
                    }
                    graph.put(mappedName, value);
                }
            }
        }
    }

    /**
     * Writes the same attribute into the title, tooltip, both scales with their item and label
     * parts, and the legend item. Missing fragments are created, so a font setting adds these
     * objects, including a legend map, even where the template had none.
     */
    private void handleFont(Map<String, Object> graph, Object attributeValue, String attributeName) {

        if(attributeValue == null) {
            return;
        }

        Map<String, Object> title = retrieveMapFragment(graph, "title");
        Map<String, Object> tooltip = retrieveMapFragment(graph, "tooltip");
        Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
        Map<String, Object> scaleXItem = retrieveMapFragment(scalex, "item");
        Map<String, Object> scaleXLabel = retrieveMapFragment(scalex, "label");
        Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
        Map<String, Object> scaleYItem = retrieveMapFragment(scaley, "item");
        Map<String, Object> scaleYLabel = retrieveMapFragment(scaley, "label");
        Map<String, Object> legend = retrieveMapFragment(graph, "legend");
        Map<String, Object> legendItem = retrieveMapFragment(legend, "item");

        title.put(attributeName, attributeValue);
        tooltip.put(attributeName, attributeValue);
        scalex.put(attributeName, attributeValue);
        scaleXItem.put(attributeName, attributeValue);
        scaleXLabel.put(attributeName, attributeValue);
        scaley.put(attributeName, attributeValue);
        scaleYItem.put(attributeName, attributeValue);
        scaleYLabel.put(attributeName, attributeValue);
        legendItem.put(attributeName, attributeValue);
    }

    /**
     * Named colours are converted to hex before being spread over the text fragments as the
     * "color" attribute.
     */
    private void handleForegroundColor(Map<String, Object> graph, String attributeValue, String attributeName) {

        if(attributeValue == null) {
            return;
        }

        if(!attributeValue.startsWith("#")) {
            attributeValue = ChartSeries.toHexColor(attributeValue);
        }

        handleFont(graph, attributeValue, attributeName);
    }

    /**
     * Values starting with "#" are stored as given; others go through ChartSeries.toHexColor
     * first.
     */
    private void handleColor(Map<String, Object> graph, String color, String attributeName) {

        if(color == null) {
            return;
        }

        if(!color.startsWith("#")) {
            color = ChartSeries.toHexColor(color);
        }
        graph.put(attributeName, color);
    }

    /**
     * 1 sets circle markers, plus a size only when markerSize is not -1; 0 sets marker type
     * "none".
     */
    private void handleMarker(Map<String, Object> graph) {

        if(showMarkers == -1) {
            return;
        }

        Map<String, Object> plot = retrieveMapFragment(graph, "plot");
        Map<String, Object> marker = retrieveMapFragment(plot, "marker");

        if(showMarkers == 1) {
            marker.put("type", "circle");
            if(markerSize != -1) {
                marker.put("size", markerSize);
            }
        }else if(showMarkers == 0) {
            marker.put("type", "none");
        }
    }

    /**
     * 1 forces a border width of 2; 0 removes the key, so the template's width is dropped rather
     * than set to zero.
     */
    private void handleShowBorder(Map<String, Object> graph) {

        if(showBorder == -1) {
            return;
        }

        if (showBorder == 1) {
            graph.put("border-width", 2);
        } else if(showBorder == 0) {
            graph.remove("border-width");
        }
    }

    /**
     * Only "sliced" acts, by offsetting pie slices by 5; other styles leave the template as is.
     */
    private void handlePieSliceStyle(Map<String, Object> graph) {

        if(pieSliceStyle == null) {
            return;
        }

        if(pieSliceStyle.equalsIgnoreCase("sliced")) {
            Map<String, Object> plot = retrieveMapFragment(graph, "plot");
            plot.put("offset", 5);
        }

    }

    /**
     * Only "stacked" acts; other place styles keep the template's layout.
     */
    private void handlePlaceStyle(Map<String, Object> graph) {

        if(placeStyle == null) {
            return;
        }

        if(placeStyle.equalsIgnoreCase("stacked")) {
            graph.put("stacked", true);
        }
    }

    /**
     * 1 ensures a legend object exists, adding an empty one only when absent; 0 removes it; -1
     * leaves the template alone.
     */
    private void handleShowLegend(Map<String, Object> graph) {

        if(showLegend == 1) {
            Object legend = graph.get("legend");
            // Keep a legend already present in the graph.
            if(legend != null) {
                return;
            }

            legend = new HashMap(1);
            graph.put("legend", legend);
        }
        else if(showLegend == 0) {
            graph.remove("legend");
        }
    }

    /**
     * Quick mode only returns a type and never touches graph, which may then be null. It returns
     * the single series' type, the shared type of all series, or the first non-null type met among
     * mixed ones, and null with no series. Full mode writes to graph and always returns null.
     */
    private String deriveChartType(Map<String, Object> graph, boolean determineTypeQuickly){

        // Chart type derivation.
        int seriesSize = seriesValueList.size();
        // A lone series with no explicit type sets the graph type from that series, then
        // normalizes it through handleShow3D.
        if(seriesSize == 1 && this.type == null) {
            
            String seriesType = seriesValueList.get(0).getChartType();

            if(determineTypeQuickly) {
                return seriesType;
            }

            if(seriesType != null) {
                graph.put("type", seriesType);
            }
            handleShow3D(graph, show3D, this.type != null ? this.type : (String) graph.get("type"));
        }

        HashMap<String, String> types = new HashMap<String, String>(4);

        // The map works as a set of distinct series types; a series with a null type adds a null
        // key, so one null and one "bar" count as two types.
        for(int i = 0; i < seriesSize; i++) {
            ChartSeries chartSeries = seriesValueList.get(i);
            String type = chartSeries.getChartType();
            types.put(type, type);
        }

        String aType = null;
        // When all series share one non-null type it is written and normalized; handleShow3D then
        // applies the explicit type when present, so an explicit type still wins. Two "bar" series
        // with show3D give "bar3d".
        if(types.size() == 1 && ((aType = types.keySet().toArray(new String[0])[0]) != null)) {

            if(determineTypeQuickly) {
                return aType;
            }

            graph.put("type", aType);
            handleShow3D(graph, show3D, this.type != null ? this.type : (String) graph.get("type"));
            
        }
        
        else if(types.size() > 1) 
        {

            if(determineTypeQuickly) {
            	
            	Iterator<String> iterator = types.keySet().iterator();
            	while(iterator.hasNext()) {
                	String type = iterator.next();
                	if(type != null)
                		return type;
                }
            }

            // Distinct types, for example "bar" and "line", make the graph "mixed", whether or not
            // an explicit type is set.
            graph.put("type", "mixed");
        }
        
        types = null;
    	return null;
    }
    

    // Check and merge
    static void handleShow3D(Map<String, Object> map, boolean show3D, String type){

        if(type == null) {
            return;
        }
        
        String cType = chartTypes.get(type);
        
	    if(cType != null)  
	    {
	        if(show3D) 
	        {
	            String chart3dType = chartTypes.get(cType + "3d");
	            
	            if(chart3dType != null) 
	            {
	                map.put("type", chart3dType);
	                return;
	            }
	        }
	        
	        map.put("type", cType);
	    }
	    else
	    {
	    	map.put("type", type);
	    }
        
    }
  
    /**
     * Writes the script imports into the page head immediately through the page writer, then
     * returns the script and div markup. It calls mergeJSON, so every setter and series must be in
     * place first, and format must be non-null.
     */
    public String chartRenderer() throws IOException
	{
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(FusionContext.getCurrent().pageContext, false);
        
		htmlAssembler.importJS("/smp/swfobject.js");
        htmlAssembler.importJS("/jquery/jquery.js");
        htmlAssembler.importJS(ZC_LITE_JS, null, false, false);
        htmlAssembler.importJS(ZC_HTML5_JS, null, false, false);
        htmlAssembler.importJS(CFCHART_JS, null, false, false);
		htmlAssembler.importJS(ZC_LICENSE_JS, null, false, false);
		htmlAssembler.writeHead(FusionContext.getCurrent().pageContext.getOut());
		

        StringBuilder sb = new StringBuilder(500);
        sb.append("<script type=\"text/javascript\">");
        sb.append(IOUtils.lineSeparator);
        
		// The merged JSON sits inside a single-quoted JS string, so escaping keeps quotes,
		// backslashes, line breaks and angle brackets from ending the literal or the script
		// element.
		sb.append("var ").append(emitJSONVar()).append(" = ").append("'").append(escapeForJSString(mergeJSON())).append("';");
		sb.append(IOUtils.lineSeparator);

        sb.append("$(document).ready(function(){");
		sb.append(IOUtils.lineSeparator);
        // The render call receives the JSON variable, library path, size, optional data url,
        // output mode, fixed safe-render options, default behaviours and the container id.
        sb.append(TAB).append("ColdFusion.Chart.getChartHandle().render({");

        /* Data */
		sb.append("data : ").append(emitJSONVar()).append(",");
				
        /* Library url */
        sb.append("liburl : '").append(resolveZCSwfPath()).append("',");

        //Set width / height
        sb.append("width : ").append(width).append(",");
        sb.append("height : ").append(height).append(",");

        //Set data url.
        if(dataurl != null) {
            // The data url is escaped the same way because it is also placed inside a
            // single-quoted JS string.
            sb.append("dataurl").append(" : ").append("'").append(escapeForJSString(dataurl)).append("'").append(",");
        }

        //Preserve container.
        sb.append("preservecontainer : ").append(true).append(",");

        //Output
        sb.append("output : ").append("'").append(format.equalsIgnoreCase("flash") ? "flash" : format.equalsIgnoreCase("html") ? renderer.toLowerCase() : "").append("'").append(",");

        //Safe-render
        sb.append("'").append("safe-render").append("'").append(" : ").append(true).append(",");

        //Safe-render-timeout
        sb.append("'").append("safe-render-timeout").append("'").append(" : ").append(1000).append(",");

        //safe-render-persist
        sb.append("'").append("safe-render-persist").append("'").append(" : ").append(false).append(",");

        //hide logo
        sb.append("'").append("hideprogresslogo").append("'").append(" : ").append(true).append(",");

        //default behaviours.
        sb.append("'").append("defaults").append("'").append(" : ").append("'").append(ZC_DEFAULTS).append("'").append(",");

        //Set container.
		sb.append("container : ").append("'").append(emitChartID()).append("'");
		// The first closer ends the render call, the second the ready handler.
		sb.append("});");
		sb.append(IOUtils.lineSeparator);
		sb.append("});");
		sb.append(IOUtils.lineSeparator);
		sb.append("</script>");
		sb.append(IOUtils.lineSeparator);
		// The container div follows the script; the render runs in the document-ready handler,
		// after the div exists.
		sb.append("<div id=\"");
        sb.append(emitChartID());
		sb.append("\"></div>");
		sb.append(IOUtils.lineSeparator);

        return sb.toString();
	}

    private static String escapeForJSString(String value) {
        if(value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\u003C"); break;
                case '>': out.append("\\u003E"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Passes the current graph type and the type as the caller first cased it, since setType
     * lowercases and remaps the stored type.
     */
    public void merge(Map<String, Object> graph, ChartSeries chartSeries, int seriesNum, int size) {
        chartSeries.mergeSeries(seriesNum, graph, size, (String) graph.get("type"), originalType);
    }

    /**
     * Axis labels come from the first source that applies: the query item column for non-pie
     * charts, then explicit xaxisvalues, then series item lists. Afterwards y values, axis titles,
     * gridlines and scale limits are applied on top.
     */
    public void mergeAxisValues(Map<String, Object> graph) {

        boolean axisSet = false;

        // Query data.
        if((getItemColumn() != null && getQuery() != null) && (!"pie".equalsIgnoreCase((String)graph.get("type")) &&
                        !"pie3d".equalsIgnoreCase((String)graph.get("type")) ))
        {
            // The relevant axis depends on the type: scale-k for radar, scale-y for a
            // single-series funnel, scale-x otherwise.
            Map<String, Object> scale = calculateRelevantAxis(graph);
            scale.put("values", convertToNumberForList(getItemList()));
            axisSet = true;
        }

        // Written after the query values, so for a chart whose relevant axis is scale-x, explicit
        // x values replace query values.
        if (xaxisvalues != null) 
        {
            Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
            scalex.put("values", convertToNumberForList(xaxisvalues));
            axisSet = true;
        }
        

        if(!axisSet) 
        { //Start: chart not using query.
            String chartType = (String) graph.get("type");
            List<Object> scaleItems = null;
            
            if(!"pie".equalsIgnoreCase(chartType) && !"pie3d".equalsIgnoreCase(chartType))
            { //Start: chartType != pie or pie3d
                // Non-pie charts without a query or explicit x values use the first series that
                // has an item list, and ignore the rest.
                for(int i = 0; i < seriesValueList.size(); i++) 
                {
                    List<Object> items = seriesValueList.get(i).getItemList();
                    if(items != null) 
                    {
                        Map<String, Object> scale = calculateRelevantAxis(graph);
                        scale.put("values", convertToNumberForList(items));
                        break;
                    }
                }
                
            } //End: chartType != pie or pie3d
            else
            { //Start : charttype==pie or pie3d
                int seriesSize = seriesValueList.size();
                // A single-series pie uses that series label as its only scale value; with a null
                // label, scaleItems stays null and null is written.
                if(seriesSize == 1) 
                { //Start : seriesSize == 1
                    ChartSeries aSeries = seriesValueList.get(0);
                    String label = aSeries.getLabel();
                    if(label != null) 
                    {
                        scaleItems = Arrays.asList(new Object[] {label});
                    }
                } //End : seriesSize == 1
                
                else 
                {
                    // Multi-series pies prefer the chart itemList, which may come from the query,
                    // then fall back to the first series with a non-empty item list.
                    if(itemList != null && itemList.size() > 0) 
                    {
                        scaleItems = itemList;
                    } else {
                        for(int i = 0; i < seriesValueList.size();i++) 
                        {
                            scaleItems = seriesValueList.get(i).getItemList();
                            if(scaleItems != null && scaleItems.size() > 0) 
                            {
                                break;
                            }
                        }
                    }
               }

                // Pie charts keep their labels in the plain "scale" fragment instead of an x or y
                // scale.
                Map<String, Object> scale = retrieveMapFragment(graph, "scale");
                scale.put("values", convertToNumberForList(scaleItems));
            } //End : chartType == pie or pie3d
            
        } //End: chart not using query.

        if (yaxisvalues != null) {
            Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
            scaley.put("values", convertToNumberForList(yaxisvalues));
        }
        
        if(xAxisTitle != null)
        {
            Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
            // An existing label object keeps its styling and only its text is replaced.
            Map<String, Object> scaleXlabel = (Map<String, Object>) scalex.get("label");

            if(scaleXlabel == null) {
                scaleXlabel = new HashMap<String, Object>();
                scalex.put("label", scaleXlabel);
            }

            scaleXlabel.put("text", xAxisTitle);
        }

        if(yAxisTitle != null) {
            Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
            Map<String, Object> scaleYlabel = (Map<String, Object>) scaley.get("label");

            if(scaleYlabel == null) {
                scaleYlabel = new HashMap<String, Object>();
                scaley.put("label", scaleYlabel);
            }

            scaleYlabel.put("text", yAxisTitle);
        }

        //gridlines
        if(showXGridlines != -1) {
            Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
            Map<String, Object> guide = retrieveMapFragment(scalex, "guide");

            // 1 sets the guide line width; 0 removes the key, so the template's x guide lines lose
            // their width.
            if(showXGridlines == 1){
                guide.put("line-width", 1);
            }
            else if(showXGridlines == 0) {
                guide.remove("line-width");
            }
        }

        if(showYGridlines != -1){
            Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
            Map<String, Object> guide = retrieveMapFragment(scaley, "guide");

            if(showYGridlines == 1){
                guide.put("line-width", 1);
            }
            else if(showYGridlines == 0)
                guide.remove("line-width");
        }

        // Runs after the gridline toggles, so a grid line count sets max-labels and sets the x
        // guide width to 1 even when showXGridlines is false.
        if(numGridLines != -1) {
            Map<String, Object> scalex = retrieveMapFragment(graph, "scale-x");
            Map<String, Object> guide = retrieveMapFragment(scalex, "guide");
            scalex.put("max-labels", numGridLines);
            guide.put("line-width", 1);
        }

        if(scaleFrom != -1) {
            Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
            scaley.put("min-value", scaleFrom);
        }

        if(scaleTo != -1) {
            Map<String, Object> scaley = retrieveMapFragment(graph, "scale-y");
            scaley.put("max-value", scaleTo);
        }
        
    } // mergeAxisValues

    /**
     * scale-x is always fetched first, so it is created in the graph even when another scale is
     * returned.
     */
    private Map<String, Object> calculateRelevantAxis(Map<String, Object> graph) {
        String chartType = (String) graph.get("type");
		Map<String, Object> scale = retrieveMapFragment(graph, "scale-x");

        // For radar items plot to k.
		if("radar".equalsIgnoreCase(chartType)) {
			scale = retrieveMapFragment(graph, "scale-k");
		}
		else if("pie".equalsIgnoreCase(chartType) || "pie3d".equalsIgnoreCase(chartType)) {
			scale = retrieveMapFragment(graph, "scale");
		}
		else if(("vfunnel".equalsIgnoreCase(chartType) ||
				"hfunnel".equalsIgnoreCase(chartType) ||
				"funnel".equalsIgnoreCase(chartType)   )  && seriesValueList.size() == 1) {
			scale = retrieveMapFragment(graph, "scale-y");
		}
        return scale;
    }

    /**
     * Returns the live map stored under element, creating and storing an empty one when absent, so
     * writes to the result land in graph; a non-Map value there fails the cast.
     */
    static Map<String, Object> retrieveMapFragment(Map<String, Object> graph, String element) {
        Map<String, Object> map = (Map<String, Object>) graph.get(element);
        if(map == null) {
            map = new HashMap<String, Object>();
            graph.put(element, map);
        }

        return map;
    }

    /**
     * An explicit id wins; otherwise serialID 3 gives "cfchart3".
     */
    private String emitChartID() {
        if(id != null) {
            return id;
        }

        String chartid = CHART_DIV_ID;
        chartid = chartid + serialID;
        return chartid;
    }

    /**
     * serialID 3 gives "jsonConfig3"; the same name is declared and passed to render in
     * chartRenderer.
     */
    private String emitJSONVar() {
        return JSONCONFIG + serialID;
    }

	/**
	 * The page assembler's import path, with a trailing slash added, takes precedence over the
	 * static ZC_SWF path.
	 */
	private String resolveZCSwfPath() {
        
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(FusionContext.getCurrent().pageContext, false);
        String importPath = htmlAssembler.getImportPath();
        if(importPath == null)
            return ZC_SWF;

        if(!importPath.endsWith("/")) {
            importPath = importPath + "/";
        }
        return importPath + ZC_SWF_PATH;
    }

    /**
     * Rebuilds itemList from the item column as strings. It reads the ResultSet from its first
     * row to its end, and any error, including an unknown column, is rethrown wrapped in
     * RuntimeWrapper.
     */
    public void processItemQueryData() {
        
        // A fresh list is built on each call, replacing anything given to setItemList.
        itemList = new ArrayList<Object>();
        ResultSet query = getQuery();

        if(query != null) {
            try {
                // The column index is looked up once before the loop instead of by name for each
                // row.
                int itemColumn = query.findColumn(getItemColumn());
                // Rewinding makes repeated calls collect the same rows whatever the cursor
                // position was.
                query.beforeFirst();
                while(query.next()) {
                    String item = query.getString(itemColumn);
                    addItem(item);
                }
            }
            catch(Exception sqle) {
                throw new RuntimeWrapper(sqle);
            }
            query = null;
        }
    }

	@Override
	public void setTitle(String title) 
	{
		this.title = title;
	}

    public void setTitleMap(Map titleMap) {
        this.titleMap = titleMap;
    }

    public void setItemColumn(String itemColumn) {
        this.itemColumn = itemColumn;
    }

    public String getItemColumn() {
        return itemColumn;
    }

    public List<Object> getItemList() {
        return itemList;
    }

    public void setItemList(List<Object> itemList) {
        this.itemList = itemList;
    }

    public void addItem(Object item) {
        itemList.add(item);
    }

    /**
     * The raw argument is kept in originalType for mergeSeries; the stored type is lowercased,
     * validated and remapped, so "Cylinder" keeps "Cylinder" as originalType and stores "bar3d".
     */
    public void setType(String type) {
        originalType = type;
        type  = type.toLowerCase();

        if(!isValidChartType(type)) {
            throw new GraphCommon.InvalidChartTypeException(type);
        }

        this.type = handleOldChartTypes(type);
    }

    /**
     * Maps the same old names that the chartTypes table remaps, returning every other type
     * unchanged.
     */
    public static String handleOldChartTypes(String type) {

        if("curve".equals(type) || "step".equals(type)) {
            return "line";
        }else if("cylinder".equals(type) || "cone".equals(type) || "pyramid".equals(type)) {
            return "bar3d";
        } else {
            return type;
        }
    }

	@Override
	public void setXAxisTitle(String title) {
        xAxisTitle = title;
	}

	@Override
	public void setYAxisTitle(String title) {
        yAxisTitle = title;
	}

	@Override
	public void setIs3D(boolean show3d) {
        show3D = show3d;
	}

	@Override
	public void setHasLegend(boolean showLegend) {
        // Stores 1 or 0, so calling this always overrides the template legend setting.
        if(showLegend) {
            this.showLegend = 1;
        }else {
            this.showLegend = 0;
        }
	}

	@Override
	public void setOuterColor(String color) {
        backgroundColor = color;
	}

    public void setLegend(Map<String, Object> legend) {
        this.legend = legend;
    }

	@Override
	public void setGraphHeight(int graphHeight) {
        height = graphHeight;
	}

	@Override
	public void setGraphWidth(int graphWidth) {
        width = graphWidth;
	}

    /**
     * Validated case-insensitively, then stored as the table's lowercase value, so "SVG" becomes
     * "svg".
     */
    public void setRenderer(String renderer) {        
        if(!isValidRenderer(renderer)){
            throw new InvalidRendererException(renderer);
        }
        this.renderer = renderers.get(renderer.toLowerCase());
    }

    public void setAspect3d(Map<String, Integer> aspect3d) {
        this.aspect3d = aspect3d;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public void setPlot(Map<String, Object> plot) {
        this.plot = plot;
    }

    public void setPlotarea(Map<String, Object> plotarea) {
        this.plotarea = plotarea;
    }

    public void setPreview(Map<String, Object> preview) {
        this.preview = preview;
    }

    public void setXaxis(Map<String, Object> xaxis) {
        this.xaxis = xaxis;
    }

    public void setYaxis(Map<String, Object> yaxis) {
        this.yaxis = yaxis;
    }

    public void setTooltip(Map<String, Object> tooltip) {
        this.tooltip = tooltip;
    }

    public void setZoom(Map<String, Object> zoom) {
        this.zoom = zoom;
    }

    public void setLabels(List<Map<String, Object>> labels) {
        this.labels = labels;
    }

    public void setBackground(Map<String, String> background) {
        this.background = background;
    }

    public void setFill(Map<String, String> fill) {
        this.fill = fill;
    }

    public void setBorder(Map<String, String> border) {
        this.border = border;
    }

    public void setBevel(Object bevel) {
        this.bevel = bevel;
    }

    public void setCrosshair(Map<String, Object> crosshair) {
        this.crosshair = crosshair;
    }

    public void setArrows(List<Map<String, Object>> arrows) {
        this.arrows = arrows;
    }

    /**
     * Explicit x values take precedence over series item lists in mergeAxisValues and count for
     * autoCalculateScalesX.
     */
    public void setxaxisvalues(List<Object> xaxisvalues) {
		this.xaxisvalues = xaxisvalues;
	}

	public void setyaxisvalues(List<Object> yaxisvalues) {
		this.yaxisvalues = yaxisvalues;
	}

    @Override
    public void setInnerColor(String color) {
        dataBackgroundColor = color;
    }

    @Override
    public void setShowBorder(boolean showBorder) {
        if(showBorder) {
            this.showBorder = 1;
        }else {
            this.showBorder = 0;
        }
    }

    @Override
    public void setShowMarkers(boolean showMarkers) {
        if(showMarkers) {
            this.showMarkers = 1;
        }else {
            this.showMarkers = 0;
        }
    }

    @Override
    public void setMarkerSize(int markerSize) {
        this.markerSize = markerSize;
    }

    @Override
    public void setPieSliceStyle(String style) {
        // Validation is delegated to Graph with the value as given; the stored value is lowercased
        // for handlePieSliceStyle.
        if(!Graph.isValidPieSliceStyle(style)) {
            throw new Graph.InvalidGraphPieSliceStyleException(style);
        }
        pieSliceStyle = style.toLowerCase();
    }

    @Override
    public void setPlaceStyle(String placeStyle) throws GraphException {
       // The value is lowercased before validation, so any casing of a valid style passes.
       if(!Graph.isValidPlaceStyle(placeStyle.toLowerCase())) {
            throw new GraphCommon.InvalidPlaceStyleException(placeStyle);
        }
        this.placeStyle = placeStyle.toLowerCase();
    }

    @Override
    public void setShowXGridlines(boolean showXGridlines) {
        if(showXGridlines) {
            this.showXGridlines = 1;
        }else {
            this.showXGridlines = 0;
        }
    }

    @Override
    public void setShowYGridlines(boolean showYGridlines) {
        if(showYGridlines) {
            this.showYGridlines = 1;
        }else {
            this.showYGridlines = 0;
        }
    }

    @Override
    public void setTipBackgroundColor(String color) {
        tipBackgroundColor = color;
    }

    public void setXaxis2(Map<String, Object> xaxis2) {
        this.xaxis2 = xaxis2;
    }

    public void setYaxis2(Map<String, Object> yaxis2) {
        this.yaxis2 = yaxis2;
    }


    public void setScales(String scales) {
        this.scales = scales;
    }

    @Override
	public void setScaleFrom(double scaleFrom) {
        this.scaleFrom = scaleFrom;
    }

    @Override
	public void setScaleTo(double scaleTo) {
        this.scaleTo = scaleTo;
    }

    @Override
    public void setFont(String font) {
        this.font = font;
    }

    @Override
    public void setFontSize(int fontSize) throws GraphException {
        this.fontSize = fontSize;
    }

    @Override
    public void setFontBold(boolean isFontBold) {
        if(isFontBold) {
            this.fontBold = 1;
        }else {
            this.fontBold = 0;
        }
    }

    @Override
    public void setFontItalic(boolean isFontItalic) {
        if(isFontItalic) {
            this.fontItalic = 1;
        }else {
            this.fontItalic = 0;
        }
    }

    @Override
    public void setForegroundNGridColor(String foregroundColor) {
        this.foreGroundColor = foregroundColor;
    }

    @Override
    public void setNumGridelines(int gridlines) {
        this.numGridLines = gridlines;
    }

    /**
     * Returns null whatever setFont stored.
     */
    @Override
    public String getFont() {
        return null;
    }

    /* Not supported. */
    @Override
    public void setForegroundColor(String f) {
        // no op
    }

    @Override
    public void setLabelFormat(String s) {
        // no op
    }

    @Override
    public void setTipStyle(String f) {
        // no op
    }

    @Override
    public void setUrl(String url) {
        // no op
    }

    @Override
    public void setXAxisType(String s) {
        // no op
    }

    @Override
    public void setXOffset(double x) {
        // no op
    }

    @Override
    public void setYAxisType(String s) {
        // no op
    }

    @Override
    public void setYOffset(double y) {
        // no op
    }

    @Override
    public String getImageFormat() {
        return format;
    }

    @Override
    public int getGraphHeight() {
        return this.height;
    }

    @Override
    public int getGraphWidth() {
        return this.width;
    }

    /**
     * Example: with the server-side flag set, "PNG" is stored as "png"; without it, "PNG" throws
     * InvalidClientImageFormatException because only html and flash are client formats.
     */
    @Override
    public void setImageFormat(String format) throws GraphException {

        if(!isValidFormat(format, isServerSideChart())) {
            if(isServerSideChart()) {
                throw new InvalidServerImageFormatException(format);
            }else {
                throw new InvalidClientImageFormatException(format);
            }
        }

        if(isServerSideChart()) {
            this.format = serverFormats.get(format.toLowerCase());
        }else {
            this.format = clientFormats.get(format.toLowerCase());
        }
    }

    public boolean isValidRenderer(String renderer){
        return renderers.containsKey(renderer.toLowerCase());
    }

    /**
     * The table is chosen by the instance's server-side flag.
     */
    public boolean isValidFormat(String format , boolean isServerSide){

        if(isServerSideChart()) {
            return serverFormats.containsKey(format.toLowerCase());
        }else {
            return clientFormats.containsKey(format.toLowerCase());
        }
    }

    @Override
    public void setLabelMask(String labelMask) throws GraphException {
        // no op.
    }

    @Override
    public void setRotated(boolean isRotated) {
        // no op.
    }

    /**
     * Thrown by handleScales when the scales string does not split into exactly two entries; it
     * keeps that string.
     */
    static public class ScalesValueException extends ApplicationException {

        public String scales;

        ScalesValueException(String scales) {
            this.scales = scales;
        }

    }

    @Override
    public void setSortColumnNames(boolean flag){

	}

    /**
     * Null is ignored and keeps any earlier refresh map. For a "full" refresh the url is moved out
     * of the map into dataurl, removing it from the map the caller passed, and chartRenderer then
     * emits it as dataurl.
     */
    public void setRefresh(Map<String, Object> refresh) {

        if(refresh == null) {
            return;
        }

        this.refresh = refresh;

        Object type = this.refresh.get("type");

        if("full".equalsIgnoreCase((String) type)) {
                dataurl = (String)this.refresh.get("url");
                this.refresh.remove("url");
        }

    }

    /**
     * Must be set before setImageFormat, which validates against the table this flag selects.
     */
    public void setServerSideChart(boolean serverSide) {
        this.serverSideChart = serverSide;
    }

    public boolean isServerSideChart() {
        return this.serverSideChart ;
    }

    /**
    *  invalid renderer attribute exception.
    *
    */
    static public class InvalidRendererException extends GraphException
    {
        /**
         * The rejected renderer name, as given to setRenderer.
         */
        private String renderer;

        public InvalidRendererException(String renderer)
        {
            this.renderer = renderer;
        }

        public String getRenderer()
        {
            return this.renderer;
        }
    }

    /**
     * Thrown by setImageFormat for a client-side chart whose format is neither html nor flash.
     */
    static public class InvalidClientImageFormatException extends GraphException {

        private String format;

        public InvalidClientImageFormatException(String format) {
            this.format = format;
        }

        public String getFormat() {
            return this.format;
        }
    }

    /**
     * Thrown by setImageFormat for a server-side chart whose format is neither jpg nor png.
     */
    static public class InvalidServerImageFormatException extends GraphException {

        private String format;

        public InvalidServerImageFormatException(String format) {
            this.format = format;
        }

        public String getFormat() {
            return this.format;
        }
    }
}
