/*
 * Implements a chart tag that takes its attributes through setters, builds a chart object in
 * doStartTag, buffers the body so nested series can add data, and renders the result in doEndTag.
 * validateFormat decides whether the chart is drawn on the client, and isZC() decides whether an
 * InteractiveChart or a Chart is built. Server rendering goes through a GraphingService. It either
 * prints an image tag into the page or stores the image bytes in a page attribute under the given
 * name. Attribute fields use -1, 0 or null to mean "not set", and reset() restores those defaults
 * between uses.
 */
package coldfusion.tagext.io;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.graph.Chart;
import coldfusion.graph.GraphDataSeries;
import coldfusion.graph.GraphException;
import coldfusion.graph.IChart;
import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.server.GraphingService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.form.JavascriptHelper;
import coldfusion.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class ChartTag extends GenericTag implements BodyTag, AjaxImport {

	/**
	 * The chart built in doStartTag: an InteractiveChart when isZC() is true, otherwise a Chart
	 * that _graph also points to.
	 */
	private IChart iChart;

	/**
	 * Same object as iChart when a Chart is built, and null on the interactive path, so style
	 * lookup and addDataSeries work only with the non-interactive chart.
	 */
	private Chart _graph;

	private String _name;

	private String _style;

	/**
	 * Lowercased by setFormat; validateFormat and doEndTag compare it against "flash", "png",
	 * "jpg" and "html".
	 */
	private String _format = "flash";

	/**
	 * When true and a name is given, doEndTag stores a ByteArrayInputStream instead of the raw
	 * byte array.
	 */
	private boolean _retIS = false;

	private String id;

	public static final String IMPORT_TAGNAME = "CFCHART";

	private static final String IMPORT_CFCHART_JS = "/CFIDE/GraphData.cfm?graphCache=wc50&graphID=script.js";

	/**
	 * Shared by all tag instances; doStartTag reads and advances it only inside a block
	 * synchronized on the class, to number interactive charts.
	 */
	private static volatile int serialID = 0;
	private static int MAX_COUNTER = 999999;

	/**
	 * Set by validateFormat; when true, doEndTag prints the interactive chart's renderer output
	 * instead of calling a graphing service.
	 */
	private boolean clientChart = false;
	private String type;
	private Object query;
	private String itemColumn;
	private int chartHeight = -1;
	private int chartWidth = -1;
	private int height = -1;
	private int width = -1;
	private int scaleFrom = -1;
	private int scaleTo = -1;
	/**
	 * Tri-state flags like this one hold -1 for unset, 1 for true and 0 for false, so doStartTag
	 * forwards only the values the tag actually received.
	 */
	private byte showXGridlines = -1;
	private byte showYGridlines = -1;
	/**
	 * Zero means unset; doStartTag forwards only positive counts.
	 */
	private int gridlines;
	private String seriesPlacement;
	private Map<String, Object> legend;
	private String foregroundColor;
	private String dataBackgroundColor;
	private String backgroundColor;
	private byte showBorder = -1;
	private String font;
	private int fontSize = -1;
	private int fontBold = -1;
	private int fontItalic = -1;
	private String xAxisTitle;
	private String yAxisTitle;
	private Object title;
	private byte show3D = -1;
	private double xOffset = -1;
	private double yOffset = -1;
	private byte rotated = -1;
	private byte showLegend = -1;
	private String labelFormat;
	private String labelMask;
	private String tipStyle;
	private String tipBGColor;
	private byte showMarkers = -1;
	private int markerSize = -1;
	private String pieSliceStyle;
	private String url;
	private int sortXAxis = -1;
	private String xAxisType;
	private String yAxisType;
	private String renderer;
	private Map<String, Integer> aspect3d;
	private double alpha = -1;
	private Map<String, Object> plot;
	private Map<String, Object> plotarea;
	private Map<String, Object> preview;
	private Map<String, Object> xaxis;
	private Map<String, Object> yaxis;
	private Map<String, Object> xaxis2;
	private Map<String, Object> yaxis2;
	private Map<String, Object> tooltip;
	private Map<String, Object> zoom;
	private List<Map<String, Object>> labels;
	private Map<String, String> background;
	private Map<String, String> fill;
	private Map<String, String> border;
	private Object bevel;
	private Map<String, Object> crosshair;
	private List<Map<String, Object>> arrows;
	private List<Object> xaxisvalues;
	private List<Object> yaxisvalues;
	private String scales;
	private Map<String, Object> refresh;
	/**
	 * Set by setNewcharting; when true, doStartTag builds the interactive chart model even without
	 * the html format, and doEndTag uses the new graphing service.
	 */
	private boolean zcServerSide = false;

	/**
	 * Relative to the runtime root directory; _getGraphStyle appends the style name and an .xml
	 * suffix.
	 */
	private static final String REL_STYLE_DIR = "charting/styles/";

	public ChartTag() {
		super();
		// reset() sets the unset defaults that doStartTag checks, so a fresh instance starts in
		// the same state as a reused one.
		reset();
	}

	InteractiveChart getInteractiveChart() {
		// iChart holds an InteractiveChart only when isZC() was true during doStartTag.
		return (InteractiveChart) iChart;
	}

	boolean isClientChart() {
		return clientChart;
	}

	public void setNewcharting(boolean newcharting) {
		this.zcServerSide = newcharting;
	}

	/**
	 * Sets the id attribute.
	 * 
	 * @param id
	 *            The id attribute.
	 */
	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRenderer(String renderer) {
		this.renderer = renderer;
	}

	public void setQuery(String queryName) {
		// Resolves the name through pageContext.findAttribute across the page scopes, so
		// pageContext must already be set; a missing value or one that is not a ResultSet raises
		// GraphQueryException naming the query.
		query = pageContext.findAttribute(queryName);
		if ((query == null) || !(query instanceof ResultSet)) {
			throw new ChartSeriesTag.GraphQueryException(queryName);
		}
	}

	public void setItemColumn(String itemColumn) {
		this.itemColumn = itemColumn;
	}

	public void setStyle(String style) {
		// Holds a style name looked up under the styles directory, a template path ending in .xml,
		// or inline style text; _getGraphStyle decides which.
		this._style = style;
	}

	public void setName(String name) {
		// A non-null name makes doEndTag store the chart bytes under this page attribute instead
		// of printing them.
		this._name = name;
	}

	private String getName() {
		return this._name;
	}

	public void setFormat(String format) {
		// Trimmed and lowercased, so "  PNG " becomes "png" for the later comparisons.
		this._format = format.trim().toLowerCase();
	}

	public void setChartHeight(int height) {
		this.chartHeight = height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

	public void setChartWidth(int width) {
		this.chartWidth = width;
	}
	
	public void setWidth(int width) {
		this.width = width;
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
	
	public void setRefresh(Map<String, Object> refresh) {
		this.refresh = refresh;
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

	public void setXaxis2(Map<String, Object> xaxis2) {
		this.xaxis2 = xaxis2;
	}

	public void setYaxis2(Map<String, Object> yaxis2) {
		this.yaxis2 = yaxis2;
	}

	public void setScales(String scales) {
		this.scales = scales;
	}

	public void setZoom(Map<String, Object> zoom) {
		this.zoom = zoom;
	}

	public void setTooltip(Map<String, Object> tooltip) {
		this.tooltip = tooltip;
	}

	public void setLabels(List<Map<String, Object>> labels) {
		this.labels = labels;
	}

	public void setScaleFrom(int scaleFrom) {
		this.scaleFrom = scaleFrom;
	}

	public void setScaleTo(int scaleTo) {
		this.scaleTo = scaleTo;
	}

	public void setShowXGridlines(boolean showXGridlines) {
		// Booleans are stored as 1 or 0, so that -1 still means the attribute was never given.
		if (showXGridlines)
			this.showXGridlines = 1;
		else
			this.showXGridlines = 0;
	}

	public void setShowYGridlines(boolean showYGridlines) {
		if (showYGridlines)
			this.showYGridlines = 1;
		else
			this.showYGridlines = 0;
	}

	public void setGridlines(int numGridlines) {
		this.gridlines = numGridlines;
	}

	public void setSeriesPlacement(String seriesPlacement) {
		this.seriesPlacement = seriesPlacement;
	}
	
	public void setLegend(Map<String, Object> legend) {
		this.legend = legend;
	}

	public void setForegroundColor(String color) {
		this.foregroundColor = color;
	}

	public void setDataBackgroundColor(String color) {
		this.dataBackgroundColor = color;
	}

	public void setBackgroundColor(String color) {
		this.backgroundColor = color;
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

	public void setXaxisvalues(List<Object> values) {
		this.xaxisvalues = values;
	}

	public void setYaxisvalues(List<Object> values) {
		this.yaxisvalues = values;
	}

	public void setShowBorder(boolean showBorder) {
		if (showBorder)
			this.showBorder = 1;
		else
			this.showBorder = 0;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontBold(boolean fontBold) {
		if (fontBold)
			this.fontBold = 1;
		else
			this.fontBold = 0;

	}

	public void setFontItalic(boolean fontItalic) {
		if (fontItalic)
			this.fontItalic = 1;
		else
			this.fontItalic = 0;
	}

	public void setXAxisTitle(String title) {
		this.xAxisTitle = title;

	}

	public void setYAxisTitle(String title) {
		this.yAxisTitle = title;
	}

	public void setTitle(Object title) {
		this.title = title;
	}
	
	public void setShow3D(boolean show3D) {
		if (show3D)
			this.show3D = 1;
		else
			this.show3D = 0;
	}

	public void setXOffset(double offset) {
		this.xOffset = offset;
	}

	public void setYOffset(double offset) {
		this.yOffset = offset;
	}

	public void setRotated(boolean rotated) {
		if (rotated)
			this.rotated = 1;
		else
			this.rotated = 0;
	}

	public void setShowLegend(boolean showLegend) {
		if (showLegend)
			this.showLegend = 1;
		else
			this.showLegend = 0;
	}

	public void setLabelFormat(String format) {
		this.labelFormat = format;
	}

	public void setLabelMask(String labelMask) {
		this.labelMask = labelMask;
	}

	public void setTipStyle(String tipStyle) {
		this.tipStyle = tipStyle;
	}

	public void setTipBGColor(String color) {
		this.tipBGColor = color;
	}

	public void setShowMarkers(boolean showMarkers) {
		if (showMarkers)
			this.showMarkers = 1;
		else
			this.showMarkers = 0;
	}

	public void setMarkerSize(int markerSize) {
		this.markerSize = markerSize;
	}

	public void setPieSliceStyle(String pieSliceStyle) {
		this.pieSliceStyle = pieSliceStyle;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSortXAxis(boolean sortXAxis) {
		if (sortXAxis)
			this.sortXAxis = 1;
		else
			this.sortXAxis = 0;
	}

	public void setXAxisType(String type) {
		this.xAxisType = type;
	}

	public void setYAxisType(String type) {
		this.yAxisType = type;
	}

	public void setReturnAsInputStream(boolean b) {
		_retIS = b;
	}

	@Override
	public int doStartTag() {
		onTagStart();

		validateFormat();

		// Walks every ancestor, not just the direct parent, so a chart nested at any depth inside
		// a chart or graph tag is rejected.
		Tag parent = this.getParent();

		// Graph can not be nested within other charts or graphs
		while (parent != null)

		{
			if ((parent instanceof ChartTag) || (parent instanceof GraphTag)) {
				// The error names the ancestor by its public tag name when it is a GenericTag,
				// otherwise by its Java class name.
				String tagName = "";
				if (parent instanceof GenericTag) {
					tagName = (((GenericTag) parent).getTagPublicName());
				} else {
					tagName = parent.getClass().getName();
				}

				throw new ChartInvalidParentTagException(tagName);
			}
			parent = parent.getParent();
		}

		// validateFormat has already run, so isZC() here reflects the html format, a flash
		// renderer or the newcharting flag.
		if (!isZC()) {
			iChart = new Chart();
			_graph = (Chart) iChart;
		} else {
			FeatureRouter.getInstance().allowFeature(
					EFRConstants.html5_client_charts.intValue(), null);
			// The class lock keeps concurrent requests from sharing a counter value. Once the
			// counter reaches MAX_COUNTER it is set back to 1 and then pre-incremented, so the
			// chart after id 999999 gets id 2.
			synchronized (ChartTag.class) {
				if (serialID >= MAX_COUNTER) {
					serialID = 1; // reinit serialID
				}
				iChart = (new InteractiveChart(++serialID));
			}
		}

		if (isZC()) {
			InteractiveChart interactiveChart = (InteractiveChart) iChart;
			interactiveChart.setServerSideChart(zcServerSide);
			interactiveChart.setId(id);
			// Type and renderer are set only when given; the other interactive options are passed
			// on even when null.
			if (type != null) {
				interactiveChart.setType(type);
			}
			interactiveChart.setQuery((ResultSet) query);
			interactiveChart.setItemColumn(itemColumn);
			interactiveChart.setStyle(_style);
			interactiveChart.setLegend(legend);

			if (renderer != null) {
				interactiveChart.setRenderer(renderer);
			}

			interactiveChart.setAspect3d(aspect3d);
			// -1 is the unset marker for alpha, so an explicit alpha of -1 is not forwarded.
			if (alpha != -1)
				interactiveChart.setAlpha(alpha);
			interactiveChart.setPlot(plot);
			interactiveChart.setRefresh(refresh);
			interactiveChart.setPlotarea(plotarea);
			interactiveChart.setPreview(preview);
			interactiveChart.setXaxis(xaxis);
			interactiveChart.setYaxis(yaxis);
			interactiveChart.setXaxis2(xaxis2);
			interactiveChart.setYaxis2(yaxis2);
			interactiveChart.setScales(scales);
			interactiveChart.setTooltip(tooltip);
			interactiveChart.setZoom(zoom);
			interactiveChart.setLabels(labels);
			interactiveChart.setBackground(background);
			interactiveChart.setFill(fill);
			interactiveChart.setBorder(border);
			interactiveChart.setBevel(bevel);
			interactiveChart.setCrosshair(crosshair);
			interactiveChart.setArrows(arrows);
			interactiveChart.setxaxisvalues(xaxisvalues);
			interactiveChart.setyaxisvalues(yaxisvalues);
		}

		// Each block below forwards one attribute only when it differs from its unset marker, and
		// otherwise leaves the chart's own default in place.
		if (_format != null) {
			this.iChart.setImageFormat(_format);
		}

		if (chartHeight != -1) {
			this.iChart.setGraphHeight(chartHeight);
		}

		if (chartWidth != -1) {
			this.iChart.setGraphWidth(chartWidth);
		}
		
		// Runs after the chartHeight and chartWidth blocks, so height and width override them when
		// both are given; for example, chartHeight 300 with height 400 gives a graph height of
		// 400.
		if (height != -1) {
			this.iChart.setGraphHeight(height);
		}

		if (width != -1) {
			this.iChart.setGraphWidth(width);
		}

		if (scaleFrom != -1) {
			this.iChart.setScaleFrom(scaleFrom);
		}

		if (scaleTo != -1) {
			this.iChart.setScaleTo(scaleTo);
		}

		if (showXGridlines == 1) {
			this.iChart.setShowXGridlines(true);
		} else if (showXGridlines == 0) {
			this.iChart.setShowXGridlines(false);
		}

		if (showYGridlines == 1) {
			this.iChart.setShowYGridlines(true);
		} else if (showYGridlines == 0) {
			this.iChart.setShowYGridlines(false);
		}

		if (gridlines > 0) {
			this.iChart.setNumGridelines(gridlines);
		}
		
		if (seriesPlacement != null) {
			this.iChart.setPlaceStyle(seriesPlacement);
		}

		if (foregroundColor != null) {
			this.iChart.setForegroundNGridColor(foregroundColor);
		}

		if (dataBackgroundColor != null) {
			this.iChart.setInnerColor(dataBackgroundColor);
		}

		if (backgroundColor != null) {
			this.iChart.setOuterColor(backgroundColor);
		}

		if (showBorder == 1) {
			this.iChart.setShowBorder(true);
		} else if (showBorder == 0) {
			this.iChart.setShowBorder(false);
		}

		if (font != null) {
			this.iChart.setFont(font);
		}

		if (fontSize != -1) {
			this.iChart.setFontSize(fontSize);
		}

		if (fontBold == 1) {
			this.iChart.setFontBold(true);
		} else if (fontBold == 0) {
			this.iChart.setFontBold(false);
		}

		if (fontItalic == 1) {
			this.iChart.setFontItalic(true);
		} else if (fontItalic == 0) {
			this.iChart.setFontItalic(false);
		}

		if (xAxisTitle != null) {
			this.iChart.setXAxisTitle(xAxisTitle);
		}

		if (yAxisTitle != null) {
			this.iChart.setYAxisTitle(yAxisTitle);
		}

		// A String title goes to setTitle, a Map is accepted only for interactive charts, and any
		// other type is ignored.
		if (title instanceof String) {
			this.iChart.setTitle((String) title);
		} else if (title instanceof Map && this.isZC()) {
			((InteractiveChart)this.iChart).setTitleMap((Map<String, Object>) title);
		}
		
		if (show3D == 1) {
			this.iChart.setIs3D(true);
		} else if (show3D == 0) {
			this.iChart.setIs3D(false);
		}

		if (xOffset != -1) {
			this.iChart.setXOffset(xOffset);
		}

		if (yOffset != -1) {
			this.iChart.setYOffset(yOffset);
		}

		if (rotated == 1) {
			this.iChart.setRotated(true);
		} else if (rotated == 0) {
			this.iChart.setRotated(false);
		}

		if (showLegend == 1) {
			this.iChart.setHasLegend(true);
		} else if (showLegend == 0) {
			this.iChart.setHasLegend(false);
		}

		if (labelFormat != null) {
			this.iChart.setLabelFormat(labelFormat);
		}

		if (labelMask != null) {
			this.iChart.setLabelMask(labelMask);
		}

		if (tipStyle != null) {
			this.iChart.setTipStyle(tipStyle);
		}

		if (tipBGColor != null) {
			this.iChart.setTipBackgroundColor(tipBGColor);
		}

		if (showMarkers == 1) {
			this.iChart.setShowMarkers(true);
		} else if (showMarkers == 0) {
			this.iChart.setShowMarkers(false);
		}

		if (markerSize != -1) {
			this.iChart.setMarkerSize(markerSize);
		}

		if (pieSliceStyle != null) {
			this.iChart.setPieSliceStyle(pieSliceStyle);
		}

		if (url != null) {
			this.iChart.setUrl(url);
		}

		if (sortXAxis == 1) {
			this.iChart.setSortColumnNames(true);
		} else if (sortXAxis == 0) {
			this.iChart.setSortColumnNames(false);
		}

		// Axis types are lowercased before they are passed on, so "Date" and "date" behave the
		// same.
		if (xAxisType != null) {
			this.iChart.setXAxisType(xAxisType.toLowerCase());
		}

		if (yAxisType != null) {
			this.iChart.setYAxisType(yAxisType.toLowerCase());
		}

		// Imports the ajax script for the page; EVAL_BODY_BUFFERED then makes the body run against
		// the chart built above.
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,
				false);

		htmlAssembler.importJS("/package/cfajax.js");

		return EVAL_BODY_BUFFERED;
	}

	/**
	 * Rejects format and renderer pairs that cannot be combined. The flash format allows no
	 * renderer or a flash renderer, png and jpg allow no renderer, html allows any renderer except
	 * flash, and other formats are not checked. It then marks the chart as client-side when the
	 * format is html or the renderer is flash; for example, format flash with renderer flash
	 * passes the check and sets clientChart.
	 */
	private void validateFormat() {
		if ("flash".equalsIgnoreCase(_format)) {
			if (renderer != null) {
				if (!"flash".equalsIgnoreCase(renderer)) {
					throw new InvalidFormatNRendererException(_format, renderer);
				}
			}
		} else if ("png".equalsIgnoreCase(_format)
				|| "jpg".equalsIgnoreCase(_format)) {
			if (renderer != null) {
				throw new InvalidFormatNRendererException(_format, renderer);
			}
		} else if ("html".equalsIgnoreCase(_format)) {
			if (renderer != null && "flash".equalsIgnoreCase(renderer)) {
				throw new InvalidFormatNRendererException(_format, renderer);
			}
		}

		clientChart = "html".equalsIgnoreCase(_format)
				|| "flash".equalsIgnoreCase(renderer);
	}

	private String getGraphStyle() {

		// With a security manager installed, the style lookup runs inside
		// AccessController.doPrivileged, so its file reads use this class's permissions rather
		// than those of the calling code.
		if (System.getSecurityManager() == null) {
			return _getGraphStyle();
		}

		return ((String) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return _getGraphStyle();
					}
				}));
	}

	private String _getGraphStyle() {

		// Resolves the style to XML, hands it to _graph and returns the chart's derived style XML.
		// It first looks for the lowercased style name in the styles directory, as <style>_pie.xml
		// for pie charts or <style>.xml otherwise. If no such file exists, a name not ending in
		// .xml is taken as inline style text, and one ending in .xml is resolved as a template
		// path. For example, style "Beige" on a non-pie chart reads beige.xml from the styles
		// directory.
		String styleXml = null;
		try {
			// A null style becomes "default", and the field itself is overwritten, so later reads
			// also see "default".
			if (_style == null) {
				_style = "default"; // fall back to the default style
			}

			RuntimeService rtm = ServiceFactory.getRuntimeService();
			String rootDir = rtm.getRootDir();

			if (!rootDir.endsWith(File.separator)) {
				rootDir += File.separator;
			}
			String styleDir = rootDir + REL_STYLE_DIR;

			File styleFile;

			if (_graph.isPieChart()) {

				styleFile = new File(styleDir + _style.toLowerCase()
						+ "_pie.xml");

				if (!styleFile.exists())
					styleFile = null;

			} else {

				styleFile = new File(styleDir + _style.toLowerCase() + ".xml");

				if (!styleFile.exists())
					styleFile = null;
			}

			// Reached only when no file in the styles directory matched.
			if (styleFile == null) {
				if (!_style.endsWith(".xml")) {
					styleXml = _style;
				} else {
					styleFile = rtm.resolveTemplatePath(_style);
				}
			}

			// A resolved template path that does not exist, or no file at all, ends in
			// UnknownStyleFileException carrying the style value.
			if (styleXml == null) {
				if (styleFile != null && styleFile.exists() && styleXml == null) {
					styleXml = IOUtils.toString(new FileReader(
							styleFile));
				} else {
					throw new UnknownStyleFileException(_style);
				}
			}

		} catch (FileNotFoundException e) {
			// A style file that cannot be opened for reading is reported as an unknown style as
			// well.
			throw new UnknownStyleFileException(_style);
		}

		// _graph is non-null here only for charts built on the non-interactive path.
		_graph.setStyle(styleXml);
		styleXml = _graph.getWebChartsStyleXml();

		return styleXml;
	}

	/**
	 * Carries the style name or path that could not be resolved.
	 */
	public static class UnknownStyleFileException extends NeoException {
		public String file;

		public UnknownStyleFileException(String file) {
			this.file = file;
		}
	}

	/**
	 * Renders the chart once the nested series tags have been processed,
	 * either into the page output or, when a name is given, into a page
	 * attribute.
	 */
	@Override
	public int doEndTag() {

		// Client charts write the renderer output directly. An ApplicationException passes through
		// unchanged, and any other failure is wrapped in a RuntimeException.
		if (clientChart) {
			try {
				String chartRenderer = ((InteractiveChart) iChart)
						.chartRenderer();
				out.print(chartRenderer);
			} catch (ApplicationException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			onTagEnd();
			return EVAL_PAGE;
		}

		// Turns output on while rendering; the finally block turns it off again even when
		// rendering throws.
		if (out instanceof CFOutput)
			((CFOutput) out).cfoutput(true);
		try {
			String xmlStyle = null;
			GraphingService graphService = null;
			String xmlContent = null;

			String url = null;
			// The newcharting path sends merged JSON to the new graphing service, with a null
			// style and a null url. The classic path builds style and content XML from _graph and
			// uses an empty url when none was set.
			if (zcServerSide) {
				graphService = ServiceFactory.getNewGraphingService();
				xmlContent = ((InteractiveChart) (iChart)).mergeJSON();
			} else {
				graphService = ServiceFactory.getGraphingService();
				xmlStyle = getGraphStyle();
				xmlContent = _graph.getWebChartsContentXml();
				url = (_graph.getUrl() != null) ? _graph.getUrl() : "";
				debug("GraphTag, xmlStyle: " + xmlStyle);
				debug("GraphTag, xmlContent: " + xmlContent);
			}

			// Without a name, the chart is written into the page as markup; with a name, the raw
			// image bytes are stored in a page attribute instead.
			if (this.getName() == null) {
				boolean generateHTMLMap = true;
				String imageTag = graphService.generateGraph(
						this.iChart.getImageFormat(),
						this.iChart.getGraphHeight(),
						this.iChart.getGraphWidth(),
						this.request.getContextPath(), url, xmlStyle,
						xmlContent, generateHTMLMap);
				Scope scope = ((NeoPageContext) this.pageContext)
						.SymTab_findBuiltinScope("CGI");

				// The user agent from the CGI scope decides the markup. When it contains MSIE and
				// the format is flash, the tag is printed once inside NOSCRIPT and once wrapped by
				// JavascriptHelper; otherwise it is printed as is.
				if (scope != null) {
					String userAgent = (String) scope.get("HTTP_USER_AGENT");
					if (userAgent != null && userAgent.indexOf("MSIE") != -1) {
						if (_format.equals("flash")) {
							String noScripts = "<NOSCRIPT>\n" + imageTag
									+ "\n</NOSCRIPT>\n";
							this.out.print(noScripts);
							this.out.print(JavascriptHelper.wrapActiveContent(
									imageTag, null));
							// do not print imageTag again, otherwise that'll be
							// there twice
						} else {
							this.out.print(imageTag);
						}
					} else {
						this.out.print(imageTag);
					}
				}
			} else {
				byte[] graphData = graphService.generateBytes(
						this.iChart.getImageFormat(),
						this.iChart.getGraphHeight(),
						this.iChart.getGraphWidth(), url, xmlStyle, xmlContent,
						true // generate hot spot element
				);
				Object graphDataOut = null;
				// _retIS picks the stored form: the byte array itself or a ByteArrayInputStream
				// over it.
				if (!_retIS) {
					graphDataOut = graphData;
				} else {
					graphDataOut = new ByteArrayInputStream(graphData);
				}

				this.pageContext.setAttribute(this.getName(), graphDataOut);
			}
			// Clears all attributes, so a pooled tag instance starts from the unset defaults on
			// its next use.
			this.reset();
			onTagEnd();
			return EVAL_PAGE;

		} catch (IOException e) {
			// IO failures raised while generating the chart are wrapped in GraphIOException.
			throw new GraphIOException(e);
		} finally {
			if (out instanceof CFOutput)
				((CFOutput) out).cfoutput(false);
		}
	}

	protected void addDataSeries(GraphDataSeries ds) {
		// Null series are ignored; others are appended to _graph, which exists only on the
		// non-interactive path.
		if (ds != null) {
			_graph.addDataSeries(ds);
		}
	}

	boolean isZC() {
		// True both for charts drawn on the client and for the newcharting server path, since both
		// use InteractiveChart.
		return (clientChart || zcServerSide);
	}

	@Override
	public void release() {
		this.reset();
		super.release();
	}

	/**
	 * Resets the custom tag's properties to their initial values.
	 */
	protected void reset() {
		// Values here match the field initializers, including "flash" as the format and -1 or null
		// as unset, because doStartTag tests exactly these markers.
		this._name = null;
		this._retIS = false;
		this._style = null;
		this._format = "flash";

		iChart = null;
		_graph = null;
		
		clientChart = false;

		type = null;
		query = null;
		itemColumn = null;
		chartHeight = -1;
		chartWidth = -1;
		
		height = -1;
		width = -1;
		scaleFrom = -1;
		scaleTo = -1;
		showXGridlines = -1;
		showYGridlines = -1;
		// gridlines goes back to 0 rather than -1, because doStartTag treats only positive counts
		// as set.
		gridlines = 0;
		seriesPlacement = null;
		legend = null;
		foregroundColor = null;
		dataBackgroundColor = null;
		backgroundColor = null;
		showBorder = -1;
		font = null;
		fontSize = -1;
		fontBold = -1;
		fontItalic = -1;
		xAxisTitle = null;
		yAxisTitle = null;
		title = null;
		show3D = -1;
		xOffset = -1;
		yOffset = -1;
		rotated = -1;
		showLegend = -1;
		labelFormat = null;
		labelMask = null;
		tipStyle = null;
		tipBGColor = null;
		showMarkers = -1;
		markerSize = -1;
		pieSliceStyle = null;
		url = null;
		sortXAxis = -1;
		xAxisType = null;
		yAxisType = null;
		aspect3d = null;
		alpha = -1;
		plot = null;
		plotarea = null;
		preview = null;
		xaxis = null;
		yaxis = null;
		xaxis2 = null;
		yaxis2 = null;
		tooltip = null;
		zoom = null;
		labels = null;
		background = null;
		fill = null;
		border = null;
		bevel = null;
		crosshair = null;
		arrows = null;
		xaxisvalues = null;
		yaxisvalues = null;
		scales = null;
		refresh = null;
		zcServerSide = false;
		clientChart = false;
	}

	/**
	 * Wraps an IOException raised while generating the chart.
	 */
	public class GraphIOException extends NeoException {
		GraphIOException(Throwable th) {
			super(th);
		}
	}

	/**
	 * Carries the name of the enclosing chart or graph tag that caused the nesting error.
	 */
	public class ChartInvalidParentTagException extends ApplicationException {
		public String parentTag = "";

		public ChartInvalidParentTagException(String parentTag) {
			this.parentTag = parentTag;
		}
	}

	/**
	 * Exception is thrown if cfchart tag format attribute requests a graph of a
	 * particular file type (e.g. .png) AND a renderer attribute is specified
	 * requesting a particular renderer (e.g. flash renderer) -OR- If cfchart
	 * tag format attribute requests flash type graphs, AND the cfchart tag
	 * renderer attribute is NOT equal to "flash". These combos will not work.
	 * For example, you must use a flash renderer if you are generating flash
	 * graphs.
	 */
	public static class InvalidFormatNRendererException extends GraphException {

		private String format;
		private String renderer;

		public InvalidFormatNRendererException(String format, String renderer) {
			this.format = format;
			this.renderer = renderer;
		}

		public String getFormat() {
			return format;
		}

		public String getRenderer() {
			return renderer;
		}
	}

	@Override
	public void generateImports(String imports, HtmlAssembler ha) {
		// Adds the chart script at IMPORT_CFCHART_JS to the given assembler.
		ha.importJS(IMPORT_CFCHART_JS, null, false, true);
	}

}
