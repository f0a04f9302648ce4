package coldfusion.graph;

/**
 * A chart as the chart tag sets it up from its attributes: its size and image format, titles,
 * axes, colours, fonts, legend and markers. A model may ignore an attribute it cannot show.
 */
public interface IChart {

    /**
     * The style: for a server-rendered chart its XML, for an interactive chart the name or path of
     * its style file.
     */
    public void setStyle(String style);

    public void setTitle(String title);

    public void setXAxisTitle(String title);

    public void setYAxisTitle(String title);

    public void setIs3D(boolean is3D);

    public void setHasLegend(boolean hasLegend);

    public void setOuterColor(String color);

    public void setInnerColor(String color);

    public void setGraphHeight(int height);

    public void setGraphWidth(int width);

    public int getGraphHeight();

    public int getGraphWidth();

    public void setImageFormat(String format) throws GraphException;

    public String getImageFormat();

    public void setShowBorder(boolean showBorder);

    public void setShowMarkers(boolean showMarkers);

    public void setMarkerSize(int markerSize);

    /**
     * "solid" or "sliced".
     */
    public void setPieSliceStyle(String style);

    /**
     * How several series are placed: "default", "cluster", "stacked" or "percent".
     */
    public void setPlaceStyle(String placeStyle) throws GraphException;

    public void setShowXGridlines(boolean show);

    public void setShowYGridlines(boolean show);

    public void setNumGridelines(int gridlines);

    public void setTipBackgroundColor(String color);

    public void setTipStyle(String tipStyle);

    public void setScaleFrom(double scaleFrom);

    public void setScaleTo(double scaleTo);

    public void setFont(String font);

    public String getFont();

    public void setFontSize(int fontSize) throws GraphException;

    public void setFontBold(boolean bold);

    public void setFontItalic(boolean italic);

    public void setForegroundColor(String color);

    /**
     * The colour of the text and of the grid lines.
     */
    public void setForegroundNGridColor(String color);

    public void setLabelFormat(String labelFormat);

    public void setLabelMask(String labelMask) throws GraphException;

    /**
     * The URL a click on a data point goes to.
     */
    public void setUrl(String url);

    public void setXAxisType(String type);

    public void setYAxisType(String type);

    public void setXOffset(double offset);

    public void setYOffset(double offset);

    public void setRotated(boolean rotated);

    /**
     * Whether the items of the x axis are sorted.
     */
    public void setSortColumnNames(boolean sort);
}
