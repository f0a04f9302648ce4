package coldfusion.graph;

import java.sql.ResultSet;

/**
 * A chart series as the series tag sets it up: its type, its data (query columns or points) and
 * its look.
 */
public interface IChartSeries {

    /**
     * Throws GraphCommon.InvalidChartTypeException for a type the charts do not know.
     */
    public void setChartType(String type);

    public void setQuery(ResultSet query);

    public void setItemColumn(String itemColumn);

    public void setValueColumn(String valueColumn);

    public void setZColumn(String zColumn);

    public void setLabel(String label);

    public void setForeColor(String color);

    /**
     * A comma-separated list of colours, one per data point (pie slices).
     */
    public void setColorList(String colorList);

    public void setPaintStyle(String paintStyle);

    public void setMarkerStyle(String markerStyle);

    public void setDataLabelStyle(String dataLabelStyle);

    public void addDataPoint(GraphDataPoint dataPoint);
}
