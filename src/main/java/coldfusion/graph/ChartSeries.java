/*
 * Collects the data for one chart series and turns it into one series map of the chart's JSON.
 * Data comes from three sources: named columns of a JDBC result set, a list of data points given
 * as lists, and data points added one at a time. processSeriesData must run first. It fills the
 * item, value and z lists in that source order, and values become Long or Double where possible.
 * mergeSeries then finds or creates the series map in the graph's "series" vector and writes
 * values, label, colour, aspect, direct attributes, marker style and data label style into it.
 */
package coldfusion.graph;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.ListFunc;
import coldfusion.util.RuntimeWrapper;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the data that forms a series in a chart. A chart can have
 * multiple series.
 */
public class ChartSeries implements IChartSeries, IChartConstants {

	/**
	 * Category items, filled from the query's item column, the first element of multi-element data
	 * points and added data points. They serve as labels in the per-value branch of mergeSeries
	 * and as x values in scatter and bubble points.
	 */
	private List<Object> itemList;
	private List<Object> valueList;
	/**
	 * Third values of each point, filled from the z column, third data-point elements and added
	 * data points. They are read as gauge size, venn join, bullet goals or bubble size.
	 */
	private List<Object> zcolumnList;
	/**
	 * The three data-point lists stay null until the first addDataPoint call.
	 * processChartDataPoints appends them after the query and data values.
	 */
	private List<String> chartDataItemList;
	private List<Object> chartDataValueList;
	private List<Object> chartDataZValueList;
	/**
	 * Filled by ListFunc.ListToArray. setSeriesColor casts each element to String and picks one by
	 * series index.
	 */
	private List colorList;
	private String seriesColor;
	// Label of series.
	private String label;
	private ResultSet query;
	private String itemColumn;
	private String valueColumn;
	private String type;
	/**
	 * Type as passed to setChartType before lowercasing and mapping. mergeSeries prefers it over
	 * the chart's original type when choosing curve, step, cone, cylinder or pyramid aspects.
	 */
	private String originalSeriesType;
	private boolean show3D;
	private String zColumn;
	/**
	 * -1 means no alpha was set; mergeDirectChartingEngineAttributes writes alpha only when it
	 * differs.
	 */
	private double alpha = -1;
	private String aspect;
	private  Map<String,Object> animate;
	private Map<String,String> background;
	private Object /*Boolean or Map*/ bevel;
	private Map<String,String> border;
	private Map<String,Object> marker;
        private Map<String,Object> hoverMarker;
	private Map<String,Object> tooltip;
	private Object /*Boolean or Map*/ shadow;
	// data points of the series (each point is a list of values)
	private List<List<Object>> data;
	private String scales;
	/**
	 * Holds the mapped marker type, not the name the caller gave, e.g. "rectangle" is stored as
	 * "square".
	 */
	private String markerStyle;	
	/**
	 * Holds a known style name in lowercase, or any other text unchanged, which
	 * handleDataLabelStyle then writes as literal tooltip text.
	 */
	private String dataLabelStyle;		
	private static final String VALUE_LABEL = "%v";
	private static final String COLUMN_LABEL = "%k";
	
	// Marker styles
	private static HashMap<String, String> markerStyles = new HashMap<String, String>(14);
	
	/**
	 * Keys are the accepted lowercase marker names and values the marker type written out. Several
	 * names fold onto one type: "letterx" and "snow" become "circle", "mcross" and "rcross" become
	 * "cross".
	 */
	static 
	{
		markerStyles.put("rectangle" , "square");
		markerStyles.put("triangle" , "triangle");
		markerStyles.put("diamond" , "diamond");
		markerStyles.put("circle",  "circle");
		markerStyles.put("square", "square");
		markerStyles.put("plus", "plus");
		markerStyles.put("letterx", "circle");
		markerStyles.put("cross", "cross");
		markerStyles.put("mcross", "cross");
		markerStyles.put("snow", "circle");
		markerStyles.put("rcross" , "cross");
		markerStyles.put("none" , "none");
	}
		
	/**
	 * Lowercases before lookup, so names match in any case. A null style throws
	 * NullPointerException.
	 */
	private boolean isValidMarkerStyle(String style) {
		if (markerStyles.containsKey(style.toLowerCase()))
			return true;
		else
			return false;
	}
	/**
	 * Only the three main lists exist from the start. The data-point lists are created lazily in
	 * addDataPoint.
	 */
	public ChartSeries() {
		valueList = new ArrayList<Object>();
		itemList = new ArrayList<Object>();
		zcolumnList = new ArrayList<Object>();
	}

	public String getChartType() {
		return type;
	}
	
	public void setShow3D(boolean show3d) {
		show3D = show3d;
	}
		
	private String getZColumn() {
		return zColumn;
	}
	
	private Logger logger = CFLogs.APPLICATION_LOG;	

	@Override
	public void setQuery(ResultSet query) {
		this.query = query;
	}
	
	public ResultSet getQuery() {
		return query;
	}
	
	/**
	 * Returns the series label.
	 * @return the series label
	 */
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}
	/*@return the valueList */
	public List<Object> getValueList() {
		return valueList;
	}
	/* @param valueList the valueList to set */
	public void setValueList(List<Object> valueList) {
		this.valueList = valueList;
	}

	public void addValue(Object value){
		valueList.add(value);
	}

	public void addZValue(Object value){
		zcolumnList.add(value);
	}

	/*@return the itemList */
	public List<Object> getItemList() {
		return itemList;
	}
	/* @param itemList the itemList to set */
	public void setItemList(List<Object> itemList) {
		this.itemList = itemList;
	}

	public void addItem(Object item){
		itemList.add(item);
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setAspect(String aspect) {
		this.aspect = aspect;
	}

	public void setAnimate(Map<String, Object> animate) {
		this.animate = animate;
	}

	public void setBackground(Map<String, String> background) {
		this.background = background;
	}

	public void setBevel(Object bevel) {
		this.bevel = bevel;
		}

	public void setBorder(Map<String, String> border) {
		this.border = border;
	}

	public void setMarker(Map<String,Object> marker) {
		this.marker = marker;
	}
        
        public void setHovermarker(Map<String,Object> hoverMarker) {
		this.hoverMarker = hoverMarker;
	}

	public void setTooltip(Map<String, Object> tooltip) {
		this.tooltip = tooltip;
	}

	public void setShadow(Object shadow) {
		this.shadow = shadow;
	}

	/**
	 * The z value is appended even when it is null, which keeps the three data-point lists the
	 * same length and index-aligned.
	 */
	@Override
	public void addDataPoint(GraphDataPoint dataPoint) {
		if (chartDataItemList == null) {
			chartDataItemList = new ArrayList<String>();
		}
		if (chartDataValueList == null) {
			chartDataValueList = new ArrayList<Object>();
		}
		if (chartDataZValueList == null) {
			chartDataZValueList = new ArrayList<Object>();
		}
		chartDataItemList.add(dataPoint.getItem());
		chartDataValueList.add(convertToNumber(dataPoint.getValue()));
		chartDataZValueList.add(convertToNumber(dataPoint.getZValue()));
	}
	
	/**
	 * Only the query and item column are inherited from the chart, and only when the series has
	 * none; value and z columns are never inherited. The fixed order (query rows, then data, then
	 * data points) sets the index order of every list. These steps only append and never clear, so
	 * each call adds all sources again.
	 */
	public void processSeriesData(InteractiveChart interactiveChart) {
		if (query == null && interactiveChart.getQuery() != null) {
			query = interactiveChart.getQuery();
		}
		if (itemColumn == null && interactiveChart.getItemColumn() != null) {
			itemColumn = interactiveChart.getItemColumn();
		}
		processQueryData();
		processData();
		processChartDataPoints();
	}

	/**
	 * Every point must have the same size as the one before it, or DataPointException is thrown.
	 * Size 1 adds a value only, size 2 adds item and value, and size 3 or more also adds z;
	 * elements past the third are ignored. Example: [["A",5],["B","7"]] gives items A, B and
	 * values 5L, 7L.
	 */
	private void processData() {
		if (data != null) {
			int lastPointDimension = -1;
			for (Iterator<List<Object>> dataPointsIterator = data.iterator(); dataPointsIterator.hasNext();) {
				List<Object> dataPoint = dataPointsIterator.next();
				int pointDimension = dataPoint.size();
				if (lastPointDimension != -1 && pointDimension != lastPointDimension) {
					throw new DataPointException(data);
				}
				if (pointDimension == 1) {
					addValue(convertToNumber(dataPoint.get(0)));
				} else if (pointDimension > 1) {
					addItem(dataPoint.get(0));
					addValue(convertToNumber(dataPoint.get(1)));
				}
				if (pointDimension >= 3) {
					addZValue(convertToNumber(dataPoint.get(2)));
				}
				lastPointDimension = pointDimension;
			}
		}
	}
	
	/**
	 * With data-point z values and no z column, one null is first added per value already in
	 * valueList, so each z value lands at the same index as its value. Example: three values from
	 * data without z, then two data points, gives three nulls followed by two z values at indexes
	 * 3 and 4, matching the two values appended to valueList.
	 */
	private void processChartDataPoints() {
		if (chartDataZValueList != null) {
			if (chartDataZValueList.size() > 0 && getZColumn() == null) {
				Object[] filler = new Object[valueList.size()];
				Arrays.fill(filler, null);
				zcolumnList.addAll(Arrays.asList(filler));
			}
			// Z values are appended before the item and value lists grow, so the padding above
			// counts only earlier values.
			zcolumnList.addAll(chartDataZValueList);			
		}
		if (chartDataItemList != null) {
			itemList.addAll(chartDataItemList);
		}
		if (chartDataValueList != null) {
			valueList.addAll(chartDataValueList);
		}
	}
	
	/**
	 * Runs only with a query and at least one column name. findColumn turns names into 1-based
	 * indexes, and -1 marks a column not asked for. Every cell is read with getString and passed
	 * to convertToNumber. Any failure, including an unknown column name, is rethrown wrapped in
	 * RuntimeWrapper.
	 */
	private void processQueryData() {
		ResultSet query = getQuery();
		if (query != null && (getItemColumn() != null || getValueColumn() != null || getZColumn() != null)) {
			// Get the value column and index column information from query.
			try {
				int itemColumnIndex = -1;
				int valueColumnIndex = -1;
				int zColumnIndex = -1;
				if (getItemColumn() != null) {
					itemColumnIndex = query.findColumn(getItemColumn());
				}
				if (getValueColumn() != null) {
					valueColumnIndex = query.findColumn(getValueColumn());
				}
				if (getZColumn() != null) {
					zColumnIndex = query.findColumn(getZColumn());
				}
				
				// Rewound first: the chart and its series may share one query.
				query.beforeFirst();
				while(query.next()) {
					if (itemColumnIndex != -1) {
						String item = query.getString(itemColumnIndex);
						// Items are converted too, so a numeric item column yields Long or Double
						// x values for scatter and bubble points.
						addItem(convertToNumber(item));
					}
					if (zColumnIndex != -1) {
						String z = query.getString(zColumnIndex);
						addZValue(convertToNumber(z));
					}
					if (valueColumnIndex != -1) {
						String value = query.getString(valueColumnIndex);
						addValue(convertToNumber(value));
					}
				}				
			} catch (Exception sqle) {
				throw new RuntimeWrapper(sqle);
			}
		}
		
	}

	/**
	 * True for bubble or gauge, including their "3d" variants, judged by the series type or else
	 * the graph's "type".
	 */
	private boolean isZValueChart(Map<String, Object> graph) {
		return (isInstanceOfChart(graph, "bubble") || isInstanceOfChart(graph, "gauge"));
	}

	@Override
	public void setItemColumn(String itemColumn) {
		this.itemColumn = itemColumn;
	}

	@Override
	public void setZColumn(String zColumn) {
		this.zColumn = zColumn;
	}
	
	/*
	 * @return the itemColumn
	 */
	public String getItemColumn() {
		return itemColumn;
	}
	
	public List<Object> getZcolumnList() {
		return this.zcolumnList;
	}
	
	@Override
	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}
	/*
	 * @return the valueColumn
	 */
	public String getValueColumn() {
		return valueColumn;
	}

	/**
	 * A null type throws NullPointerException. An unknown one throws InvalidChartTypeException
	 * before anything is stored, so type keeps its old value. The stored type is the mapped
	 * lowercase form.
	 */
	@Override
	public void setChartType(String type){
		this.originalSeriesType = type;
		type = type.toLowerCase();
		if (!InteractiveChart.isValidChartType(type)) {
			throw new GraphCommon.InvalidChartTypeException(type);
		}		
		this.type = InteractiveChart.handleOldChartTypes(type);
	}

	/**
	 * Returns the last series map touched. seriesNum picks the slot in the shared "series" vector.
	 * size is the chart's series count, and size 1 can switch the branch.
	 */
	Map<String, Object> mergeSeries(int seriesNum, Map<String, Object> graph, int size,
			String outerChartType, String originalChartType) {
		List<Object> values = getValueList();
		Vector<Map<String,Object>> seriesList = (Vector<Map<String,Object>>)graph.get("series");
		Map<String,Object> series = null;
		// With a single series of a pie chart that has an item column or data-point values, or of
		// a gauge, venn or funnel chart, every value becomes its own series. Example: values 10,
		// 20, 30 with items A, B, C give three series with values [10], [20], [30] and texts A, B,
		// C.
		if ((((isPieChart(graph) && 
				(getItemColumn() != null || chartDataValueList != null && chartDataValueList.size() > 0))
					 || isInstanceOfChart(graph, "gauge") || isVennChart(graph) || isFunnelChart(graph)) 
						&& size == 1)) {
			if (seriesList == null) {
				// SIZE does not hold the per series item size.
				seriesList = new Vector<Map<String,Object>>(values.size());
			}
			// Put back every time, so a vector created just above is stored on the graph.
			graph.put("series", seriesList);
			for (int i = 0; i < values.size(); i++) {
				// Reuses an existing map at index i, which keeps earlier styling. A missing index
				// creates a new map and appends it.
				try {
					series = seriesList.get(i);
				} catch (IndexOutOfBoundsException ioe) {
					series = new HashMap<String,Object>();
					seriesList.add(series);
				}
				setChartType(series, outerChartType);
				StyleApplicator.applyStyle(i, graph, series, outerChartType);
				//In pie chart, each value will be a separate series
				Vector<Object> valueVector = new Vector<Object>(1);
				valueVector.add(convertToNumber(values.get(i)));
				series.put("values", valueVector);
				// An index with no item leaves the series without a text.
				try {
					setSeriesLabel(series, Cast._String(itemList.get(i)));
				} catch (IndexOutOfBoundsException aioobex) {
				}
				List<Object> zColumnList = getZcolumnList();
				if (zColumnList != null) {
					// A missing or null z for this index is skipped. Gauges take it as "size", and
					// venn charts take it as a one-element "join" vector.
					try {
						if (zColumnList.get(i) != null) {
							if (isInstanceOfChart(graph, "gauge")) {
								// Place zColumn value for each
								// individual series if it is a gauge chart.							
								series.put("size", zColumnList.get(i));
							} else if (isVennChart(graph)) {
								Vector<Object> joinVector= new Vector<Object>(1);
								joinVector.add(zColumnList.get(i));
								series.put("join", joinVector);
							}
						}
					} catch (Throwable t) {
					}
				}

				// Passes pie and singleSeries as true here for every chart type in this branch, so
				// colours come from colorList by index.
				setSeriesColor(series, true, false, i, true);
			}
		} else {
			if (seriesList == null) {
				// SIZE here has a meaning and holds a per series item size
				seriesList = new Vector<Map<String,Object>>(size);
				graph.put("series", seriesList);
			}
			try {
				series = seriesList.get(seriesNum);
			} catch (IndexOutOfBoundsException ioe) {
				series = new HashMap<String,Object>();
				seriesList.add(series);
			}		
			setChartType(series, outerChartType);
			StyleApplicator.applyStyle(seriesNum, graph, series, outerChartType);

			// Scatter and bubble need point lists built from items and values. Every other type
			// gets valueList itself, not a copy.
			if (isInstanceOfChart(graph, "scatter")) {
				List pointsList = constructScatterChartValues();
				series.put("values", pointsList);
			} else if (isInstanceOfChart(graph, "bubble")) {
				List pointsList = constructBubbleChartValues();
				series.put("values", pointsList);
			} else {
				series.put("values", values);
			}
			// The whole zcolumnList is stored, so each index gives the goal for the value at the
			// same index.
			if(isBulletChart(graph) && getZcolumnList() != null && getZcolumnList().size() > 0) {
				// Use zcolumnList as goals of the bullet chart
				series.put("goals", getZcolumnList());
			}
			if(isVennChart(graph) && getZcolumnList() != null && getZcolumnList().size() > 0) {
				// Use zcolumnList as join of the venn chart
				series.put("join", getZcolumnList());
			}
			setSeriesLabel(series, label);
			setSeriesColor(series, isPieChart(graph), isInstanceOfChart(graph, "line"), seriesNum, false);
			
			// The curve/step check and the cone/cylinder/pyramid check run one after the other,
			// and each writes "aspect". The three solid shapes also get alpha 0.75 unless alpha is
			// already in the map.
			if(isCurveChart(graph, (originalSeriesType != null ? originalSeriesType : originalChartType))) {
				series.put("aspect","spline");
			} else if(isStepChart(graph, (originalSeriesType != null ? originalSeriesType : originalChartType))) {
				series.put("aspect","stepped");
			}

			if(isConeChart(graph, (originalSeriesType != null ? originalSeriesType : originalChartType))) {
				series.put("aspect","cone");	
				if(series.get("alpha") == null) {
					series.put("alpha","0.75");	
				}
			} else if(isCylinderChart(graph, (originalSeriesType != null ? originalSeriesType : originalChartType))) {
				series.put("aspect","cylinder");	
				if(series.get("alpha") == null) {
					series.put("alpha","0.75");	
				}
			} else if(isPyramidChart(graph, (originalSeriesType != null ? originalSeriesType : originalChartType))) {
				series.put("aspect","pyramid");
				if(series.get("alpha") == null) {
					series.put("alpha","0.75");	
				}
			}
		}
		// These three calls act on the map in series only, which in the per-value branch is the
		// last one created. Because they run after the styling above, their values override it.
		mergeDirectChartingEngineAttributes(series);	
		handleMarkerStyle(series);
		handleDataLabelStyle(series);
		
		return series;
	}

	/**
	 * value, columnlabel and pattern write placeholder text, pattern joining both with " , ". none
	 * writes an empty string, rowlabel writes the series label or an empty string, and any other
	 * text is written as is.
	 */
	private void handleDataLabelStyle(Map<String, Object> series) {
		if(dataLabelStyle == null) return;
		if("value".equalsIgnoreCase(dataLabelStyle)) {
			series.put("tooltip-text", VALUE_LABEL);
		} else if("columnlabel".equalsIgnoreCase(dataLabelStyle)) {
			series.put("tooltip-text", COLUMN_LABEL);
		} else if("pattern".equalsIgnoreCase(dataLabelStyle)) {
			series.put("tooltip-text", VALUE_LABEL + " , " + COLUMN_LABEL);
		} else if("none".equalsIgnoreCase(dataLabelStyle)) {
			series.put("tooltip-text", "");
		} else if("rowlabel".equalsIgnoreCase(dataLabelStyle)) {
			series.put("tooltip-text", label != null ? label: "");
		} else {
			series.put("tooltip-text", dataLabelStyle);
		}
	}	

	/**
	 * "none" removes the type key from the marker fragment. Any other stored type overwrites it.
	 */
	private void handleMarkerStyle(Map<String, Object> series) {
		if(markerStyle == null) return;
		Map<String,Object> marker = InteractiveChart.retrieveMapFragment(series, "marker");
		if("none".equalsIgnoreCase(markerStyle)) {
			marker.remove("type");
		} else {
			marker.put("type", markerStyle);
		}
	}	
	
	/**
	 * Writes only attributes that were set. Animation sets "animate" to true, maps "effect" to a
	 * numeric code and removes "effect" when the mapper returns -1. The effect is cast to String,
	 * so a non-string effect throws ClassCastException.
	 */
	private void mergeDirectChartingEngineAttributes(Map<String, Object> series) {
		if (alpha != -1) {
			series.put("alpha" ,alpha);
		}
		if (aspect != null) {
			series.put("aspect" ,aspect);
		}
		if (animate != null) {
			series.put("animate", true);
			Object effect = animate.get("effect");
			if(effect != null) { 
				// effect					
				int mappedEffect = ChartAttributeMapper.getAnimateEffect((String)effect);
				if(mappedEffect != -1) {
					series.put("effect", mappedEffect);
				} else {
					series.remove("effect");
				}				
			}
			Object speed = animate.get("speed");
			if(speed != null) {
				series.put("speed", speed);
			}
		}
		InteractiveChart.handleDoubleLevelMappedAttributes(series,background,"background");

		// A map turns bevel on and copies its entries. Any other value is cast to boolean, and a
		// value the cast rejects leaves "bevel" unwritten.
		if(bevel instanceof Map) {
			series.put("bevel", true);
			InteractiveChart.handleDoubleLevelMappedAttributes(series, (Map)bevel, "bevel");
		} else if(bevel != null) {
			try {
				boolean bev = Cast._boolean(bevel);
				series.put("bevel", bev);
			} catch (Exception ex ) {
				// ignore;
			}				
		}
		InteractiveChart.handleDoubleLevelMappedAttributes(series,border,"border");
		// marker
		if(marker != null) {
			// Replaces the whole map under "marker", including any marker colours setSeriesColor
			// wrote before.
			series.put("marker", marker);
		}
                if (hoverMarker != null) {
                    InteractiveChart.handleSingleLevelMappedAttributes(series, hoverMarker, "hovermarker");
                }
		if(tooltip != null) {
			series.put("tooltip", tooltip);
		}
		
		// Treated like bevel: a map turns shadow on with its entries, and other values are cast to
		// boolean or skipped.
		if(shadow instanceof Map) {
			series.put("shadow", true);
			InteractiveChart.handleDoubleLevelMappedAttributes(series, (Map)shadow, "shadow");
		} else if(shadow != null) {
			try {
				boolean shdw = Cast._boolean(shadow);
				series.put("shadow", shdw);
			} catch (Exception ex ) {
				// ignore;
			}				
		}
		
		if(scales != null) {
			// handle scales with series flag set to true
			InteractiveChart.handleScales(series, scales, true);
		}
	}

	/**
	 * Pairs item i with value i up to the shorter list's length. Example: 3 items and 5 values
	 * give 3 points.
	 */
	private List constructScatterChartValues() {
		List<Object> values = getValueList();
		List<Object> items = getItemList();
		int valuesSize = values.size();
		int itemsSize = items.size();
		int size = (valuesSize < itemsSize) ? valuesSize : itemsSize;
		List<List> pointsList = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			List point2D = new ArrayList();
			point2D.add(items.get(i));
			point2D.add(convertToNumber(values.get(i)));
			pointsList.add(point2D);
		}
		return pointsList;
	}

	/**
	 * Like scatter, but a non-null z at the same index is appended as a third element. Otherwise
	 * the point stays two elements long.
	 */
	private List constructBubbleChartValues() {
		List<Object> values = getValueList();
		List<Object> items = getItemList();
		List<Object> zColumnList = getZcolumnList();
		int valuesSize = values.size();
		int itemsSize = items.size();
		int size = (valuesSize < itemsSize) ? valuesSize : itemsSize;
		List<List> pointsList = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			List point2D = new ArrayList();
			point2D.add(items.get(i));
			point2D.add(convertToNumber(values.get(i)));
			if (zColumnList != null) {
				try {
					if (zColumnList.get(i) != null) {
						point2D.add(convertToNumber(zColumnList.get(i)));
					}
				} catch (Throwable t) {
				}
			}
			pointsList.add(point2D);
		}
		return pointsList;
	}

	/**
	 * No 3D handling for pie, nestedpie, pie3d or radar charts. Otherwise the series' own type is
	 * used before the chart's type.
	 */
	private void setChartType(Map<String, Object> series, String outerChartType) {
		if (!"pie".equalsIgnoreCase(outerChartType) &&
		        !"nestedpie".equalsIgnoreCase(outerChartType) &&
		        !"pie3d".equalsIgnoreCase(outerChartType) &&
				!"radar".equalsIgnoreCase(outerChartType) ) {
			// apply 3D handling for the series type
			String chartSeriesType = null;
			if (type != null) {
				chartSeriesType = type;
			}
			else if (outerChartType != null) {
				chartSeriesType = outerChartType;
			}
			if (chartSeriesType != null) {
				InteractiveChart.handleShow3D(series, show3D, chartSeriesType);
			}
		} 
	}

	private void setSeriesLabel(Map<String, Object> series, String label) {
		if (label != null) {
			series.put("text" , label);
		}
	}

	/**
	 * For single-series pies the colour is colorList[index]. With no colorList it returns before
	 * anything is written, including border-color, and an index past the list's end leaves the
	 * colour null. Otherwise seriesColor is used. Names not starting with "#" go through
	 * toHexColor. The colour fills line, background and gradient keys, and for non-pie charts also
	 * the marker and, for bullets, the goal. Line charts copy it, or an existing line-color, to
	 * border-color.
	 */
	private void setSeriesColor(Map<String, Object> series, boolean pie, boolean line, int index, boolean singleSeries) {
		String color = null;
		
		if (pie && singleSeries) {
			// get color from color list in case of pie chart, if specified
			try {
				if (colorList == null) {
					return;
				}
				color = (String) colorList.get(index);
				
				if (color != null && !color.startsWith("#")) {
					color = toHexColor(color);
				}
			} catch (IndexOutOfBoundsException ioobex) {
			}
		} else {
			color = this.seriesColor;
			
			if (color != null && !color.startsWith("#")) {
				color = toHexColor(color);
			}

		}
		
		if (color != null) {
			series.put("line-color" , color);
			series.put("background-color" , color);			
			series.put("background-color-2" , color);
			
			if (!pie) {
				Map<String, Object> marker = InteractiveChart
						.retrieveMapFragment(series, "marker");
				marker.put("background-color", color);
				marker.put("background-color-2", color);
				// Gets the series map, not the graph, so with no series type it reads the series'
				// own "type" key.
				if (isBulletChart(series)) {
					Map<String, Object> goal = InteractiveChart
							.retrieveMapFragment(series, "goal");
					goal.put("background-color", color);
					goal.put("background-color-2", color);
				}
			}
		}
		if (line) {
			if (color != null) {
				series.put("border-color" , color);
			}
			else {
				Object lineColor = series.get("line-color");
				if (lineColor != null) {
					series.put("border-color" , lineColor);
				}
			}
		}
	}
	/**
	 * An unsupported colour name is returned unchanged instead of failing.
	 */
	static String toHexColor(String aColor) {
        String color=aColor;
        try
        {
            color=GraphCommon.getHexColor(aColor);
        }catch(GraphCommon.UnsupportedColorException unColorEx)
        {

        }
        return color;
    }
	/**
	 * Converts the value to a Long or Double where possible; otherwise
	 * the value is returned unchanged.
	 * @param value
	 * @return
	 */
	private static Object convertToNumber(Object value) {
		try {
			return _convertToNumber(value);
		} catch (Exception ex) {
			return value;
		}
	}
	
	/**
	 * Converts a numeric string or Number to a Long if it holds a whole
	 * number, otherwise to a Double. Other values are returned unchanged.
	 * @param value
	 * @return
	 */
	static Object _convertToNumber(Object value) {
		double convertedValue = 0;
		if (value instanceof String) {
			String strValue = (String)value;
			try {
				convertedValue = Double.parseDouble(strValue);				
			} catch (Throwable t) {
				return strValue;
			}
		} else if (value instanceof Number) {
			convertedValue = ((Number)value).doubleValue();
		} else {
			return value;
		}
		// E.g. A java Double of value 337.0 should be long.
		long iConvertedValue = (long)convertedValue;
		if (iConvertedValue == convertedValue 
			 && (convertedValue > Long.MIN_VALUE && convertedValue < Long.MAX_VALUE)) {
			return iConvertedValue;
		}
		return convertedValue;
	}

	/**
	 * The series type wins over the graph's "type". A match on the name or the name plus "3d", in
	 * any case, counts, so "bubble" matches "Bubble3D".
	 */
	private boolean isInstanceOfChart(Map<String, Object> chartJsonMap, String type) {
		String chartType = this.type;
		if (chartType == null) {
			chartType = (String)chartJsonMap.get("type");	
		}
		if(type.equalsIgnoreCase(chartType) || (type + "3d").equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the series type first, then the graph's "type".
	 */
	private boolean isPieChart(Map<String, Object> graph) {
		String chartType = this.type;
		if (chartType == null) {
			chartType = (String)graph.get("type");
		}		
		if ("pie".equalsIgnoreCase(chartType) ||
			"pie3d".equalsIgnoreCase(chartType) ||
		        "nestedpie".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Decides from the given type string alone; the map argument is not read.
	 */
	private boolean isCurveChart(Map<String, Object> chartJsonMap, String chartType) {
		if("curve".equalsIgnoreCase(chartType) || "curve3d".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}
	
	private boolean isStepChart(Map<String, Object> chartJsonMap, String chartType) {
		if("step".equalsIgnoreCase(chartType) || "step3d".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}

	private boolean isConeChart(Map<String, Object> chartJsonMap, String chartType) {
		if("cone".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}

	private boolean isCylinderChart(Map<String, Object> chartJsonMap, String chartType) {
		if("cylinder".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}
	
	private boolean isPyramidChart(Map<String, Object> chartJsonMap, String chartType) {
		if("pyramid".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}

	/**
	 * Series type first, then the map's "type"; vbullet, hbullet and bullet match in any case.
	 */
	private boolean isBulletChart(Map<String, Object> graph) {
		String chartType = this.type;
		if (chartType == null) {
			chartType = (String)graph.get("type");
		}		
		if ("vbullet".equalsIgnoreCase(chartType) || 
		    "hbullet".equalsIgnoreCase(chartType) || 
		    "bullet".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Series type first, then the map's "type"; only "venn" matches.
	 */
	private boolean isVennChart(Map<String, Object> graph) {
		String chartType = this.type;
		if (chartType == null) {
			chartType = (String)graph.get("type");
		}		
		if ("venn".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}	

	/**
	 * Series type first, then the map's "type"; vfunnel, hfunnel and funnel match.
	 */
	private boolean isFunnelChart(Map<String, Object> graph) {
		String chartType = this.type;
		if (chartType == null) {
			chartType = (String)graph.get("type");
		}		
		if ("vfunnel".equalsIgnoreCase(chartType) || 
		    "hfunnel".equalsIgnoreCase(chartType) || 
		    "funnel".equalsIgnoreCase(chartType)) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see coldfusion.graph.IChartSeries#setForeColor(java.lang.String)
	 */
	@Override
	public void setForeColor(String seriesColor) {
		this.seriesColor = seriesColor;
	}

	/* (non-Javadoc)
	 * @see coldfusion.graph.IChartSeries#setColorList(java.lang.String)
	 */
	@Override
	public void setColorList(String colorList) {
		// Splits the comma-separated text into a list that setSeriesColor indexes by series
		// position.
		this.colorList = ListFunc.ListToArray(colorList, ",");
	}

	/**
	 * Attribute which specifies data points in the chart.
	 */
	public void setData(List<List<Object>> data) {
		this.data = data;
	}

	/**
	 * Scales for the series.
	 */
	public void setScales(String scales) {
		this.scales = scales;
	}

	/* (non-Javadoc)
	 * @see coldfusion.graph.IChartSeries#setPaintStyle(java.lang.String)
	 */
	@Override
	public void setPaintStyle(String paintStyle) {
		// Unsupported feature. Not used.
	}

	/**
	 * Throws InvalidMarkerStyleException, naming the text as given, for names not in markerStyles.
	 * Otherwise it stores the mapped marker type.
	 */
	@Override
	public void setMarkerStyle(String markerStyle) {
		String mStyle = markerStyle.toLowerCase(); 
		if(!isValidMarkerStyle(mStyle)) {
			throw new GraphCommon.InvalidMarkerStyleException(markerStyle);
		}
		this.markerStyle = markerStyles.get(mStyle);
	}
	
	/**
	 * Known data label style names, each mapped to itself so a lookup yields the canonical
	 * lowercase form.
	 */
	private static HashMap<String, String> dataLabelStyles = new HashMap<String, String>(6);
	static {
		dataLabelStyles.put("none","none"); 
		dataLabelStyles.put("value","value");
		dataLabelStyles.put("rowlabel","rowlabel");
		dataLabelStyles.put("columnlabel","columnlabel");
		dataLabelStyles.put("pattern","pattern");
	}
	
	/**
	 * Known names are stored lowercase. Any other text is kept with its case and later becomes
	 * literal tooltip text.
	 */
	@Override
	public void setDataLabelStyle(String dataLabelStyle) {
		String dataStyle = dataLabelStyle.toLowerCase();
		
		String mappedDataStyle = dataLabelStyles.get(dataStyle);
		if(mappedDataStyle != null)  {
			this.dataLabelStyle = mappedDataStyle;
		} else {
			this.dataLabelStyle = dataLabelStyle;
		}
	}

        /**
         * Carries the inconsistent data points as JSON in data. It stays an empty string when
         * serialization fails.
         */
        public static class DataPointException extends ApplicationException {
		public String data = "";
		DataPointException(List dataPoints) {
			try {
				data = JSONUtils.serializeJSON(dataPoints);
			} catch (Throwable t) {
				// ignore potential serialization errors
			}
		}
	}
}
