/*
 * Holds a server-rendered chart as a map of attribute names to values and a list of series, and
 * turns them into XML. Each setter stores one value under the attribute name it is written with.
 * getWebChartsContentXml writes the attributes first, in the order they were first set, then asks
 * each series, in the order added, to write its own elements. The style XML is kept apart from the
 * content and is returned exactly as set.
 */
package coldfusion.graph;

import coldfusion.runtime.xml.StringBuilderXMLGenerator;
import coldfusion.runtime.xml.XMLGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart the graphing service renders on the server: the chart tag's attributes, its style XML
 * and its series. Its content XML is a "chart" element carrying the attributes set, holding the
 * series' elements (see ChartDataSeries).
 */
public class Chart implements IChart {

    /**
     * The map keeps insertion order, so attributes are written in the order first set. Setting a
     * name again replaces its value but keeps its place.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final List<GraphDataSeries> series = new ArrayList<GraphDataSeries>();
    private String style;

    /**
     * Height and width always exist from the start, so the int getters below can unbox them
     * without a null check. As the first keys, they are also the first attributes written.
     */
    public Chart() {
        attributes.put("height", 240);
        attributes.put("width", 320);
    }

    public void addDataSeries(GraphDataSeries dataSeries) {
        series.add(dataSeries);
    }

    /**
     * Whether a series is a pie: its style is then the pie form of the style.
     */
    public boolean isPieChart() {
        // A series with no type set is skipped. The first series whose type starts with "pie"
        // settles the answer, so one pie among bars is enough.
        for (GraphDataSeries s : series) {
            if (s.getChartType() != null && s.getChartType().startsWith("pie"))
                return true;
        }
        return false;
    }

    /**
     * The style XML.
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Null until setStyle is called.
     */
    public String getWebChartsStyleXml() {
        return style;
    }

    public String getWebChartsContentXml() {
        // Example: a new chart given setTitle("Sales") and then setIs3D(true) writes height "240",
        // width "320", title "Sales" and is3D "true", in that order, before any series.
        XMLGenerator xml = new StringBuilderXMLGenerator();
        xml.addStartElement("chart");
        // Every value goes through String.valueOf, so booleans become "true" or "false" and
        // doubles are written in Java's form, such as "0.0" for a scaleFrom of 0.
        for (Map.Entry<String, Object> attribute : attributes.entrySet())
            xml.addAttribute(attribute.getKey(), String.valueOf(attribute.getValue()));
        for (GraphDataSeries s : series)
            s.writeContent(xml);
        xml.addEndElement();
        return xml.getXML();
    }

    /**
     * Null while no url has been set, as with the format and font getters.
     */
    public String getUrl() {
        return (String) attributes.get("url");
    }

    public void setTitle(String title) {
        attributes.put("title", title);
    }

    public void setXAxisTitle(String title) {
        attributes.put("xAxisTitle", title);
    }

    public void setYAxisTitle(String title) {
        attributes.put("yAxisTitle", title);
    }

    public void setIs3D(boolean is3D) {
        attributes.put("is3D", is3D);
    }

    public void setHasLegend(boolean hasLegend) {
        attributes.put("showLegend", hasLegend);
    }

    public void setOuterColor(String color) {
        attributes.put("backgroundColor", color);
    }

    public void setInnerColor(String color) {
        attributes.put("dataBackgroundColor", color);
    }

    public void setGraphHeight(int height) {
        attributes.put("height", height);
    }

    public void setGraphWidth(int width) {
        attributes.put("width", width);
    }

    public int getGraphHeight() {
        return (Integer) attributes.get("height");
    }

    public int getGraphWidth() {
        return (Integer) attributes.get("width");
    }

    public void setImageFormat(String format) {
        attributes.put("format", format);
    }

    public String getImageFormat() {
        return (String) attributes.get("format");
    }

    public void setShowBorder(boolean showBorder) {
        attributes.put("showBorder", showBorder);
    }

    public void setShowMarkers(boolean showMarkers) {
        attributes.put("showMarkers", showMarkers);
    }

    public void setMarkerSize(int markerSize) {
        attributes.put("markerSize", markerSize);
    }

    public void setPieSliceStyle(String style) {
        attributes.put("pieSliceStyle", style);
    }

    public void setPlaceStyle(String placeStyle) {
        attributes.put("seriesPlacement", placeStyle);
    }

    public void setShowXGridlines(boolean show) {
        attributes.put("showXGridlines", show);
    }

    public void setShowYGridlines(boolean show) {
        attributes.put("showYGridlines", show);
    }

    public void setNumGridelines(int gridlines) {
        attributes.put("gridlines", gridlines);
    }

    public void setTipBackgroundColor(String color) {
        attributes.put("tipBGColor", color);
    }

    public void setTipStyle(String tipStyle) {
        attributes.put("tipStyle", tipStyle);
    }

    public void setScaleFrom(double scaleFrom) {
        attributes.put("scaleFrom", scaleFrom);
    }

    public void setScaleTo(double scaleTo) {
        attributes.put("scaleTo", scaleTo);
    }

    public void setFont(String font) {
        attributes.put("font", font);
    }

    public String getFont() {
        return (String) attributes.get("font");
    }

    public void setFontSize(int fontSize) {
        attributes.put("fontSize", fontSize);
    }

    public void setFontBold(boolean bold) {
        attributes.put("fontBold", bold);
    }

    public void setFontItalic(boolean italic) {
        attributes.put("fontItalic", italic);
    }

    /**
     * This and setForegroundNGridColor store the same "foregroundColor" attribute, so whichever is
     * called last decides the written value.
     */
    public void setForegroundColor(String color) {
        attributes.put("foregroundColor", color);
    }

    public void setForegroundNGridColor(String color) {
        attributes.put("foregroundColor", color);
    }

    public void setLabelFormat(String labelFormat) {
        attributes.put("labelFormat", labelFormat);
    }

    public void setLabelMask(String labelMask) {
        attributes.put("labelMask", labelMask);
    }

    public void setUrl(String url) {
        attributes.put("url", url);
    }

    public void setXAxisType(String type) {
        attributes.put("xAxisType", type);
    }

    public void setYAxisType(String type) {
        attributes.put("yAxisType", type);
    }

    public void setXOffset(double offset) {
        attributes.put("xOffset", offset);
    }

    public void setYOffset(double offset) {
        attributes.put("yOffset", offset);
    }

    public void setRotated(boolean rotated) {
        attributes.put("rotated", rotated);
    }

    public void setSortColumnNames(boolean sort) {
        attributes.put("sortXAxis", sort);
    }
}
