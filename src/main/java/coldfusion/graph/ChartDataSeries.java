package coldfusion.graph;

import coldfusion.runtime.xml.XMLGenerator;
import coldfusion.util.RuntimeWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A series of a server-rendered chart (Chart), set up by the series tag: its attributes, its query
 * columns and its points. The query is read when the chart writes its content.
 */
public class ChartDataSeries implements IChartSeries, GraphDataSeries {

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<GraphDataPoint> points = new ArrayList<GraphDataPoint>();
    private ResultSet query;
    private String itemColumn;
    private String valueColumn;
    private String zColumn;

    /**
     * The types of the interactive charts, in lower case.
     */
    public void setChartType(String type) {
        type = type.toLowerCase();
        if (!InteractiveChart.isValidChartType(type))
            throw new GraphCommon.InvalidChartTypeException(type);
        attributes.put("type", type);
    }

    public String getChartType() {
        return attributes.get("type");
    }

    public void setQuery(ResultSet query) {
        this.query = query;
    }

    public void setItemColumn(String itemColumn) {
        this.itemColumn = itemColumn;
    }

    public void setValueColumn(String valueColumn) {
        this.valueColumn = valueColumn;
    }

    public void setZColumn(String zColumn) {
        this.zColumn = zColumn;
    }

    public void setLabel(String label) {
        attributes.put("label", label);
    }

    public void setForeColor(String color) {
        attributes.put("color", color);
    }

    public void setColorList(String colorList) {
        attributes.put("colorList", colorList);
    }

    public void setPaintStyle(String paintStyle) {
        attributes.put("paintStyle", paintStyle);
    }

    public void setMarkerStyle(String markerStyle) {
        attributes.put("markerStyle", markerStyle);
    }

    public void setDataLabelStyle(String dataLabelStyle) {
        attributes.put("dataLabelStyle", dataLabelStyle);
    }

    public void addDataPoint(GraphDataPoint dataPoint) {
        points.add(dataPoint);
    }

    /**
     * A "series" element with the attributes set, holding a "point" element (item, value, z) for
     * each row of the query, from its first row on, then for each point added.
     */
    public void writeContent(XMLGenerator xml) {
        xml.addStartElement("series");
        for (Map.Entry<String, String> attribute : attributes.entrySet())
            xml.addAttribute(attribute.getKey(), attribute.getValue());
        if (query != null) {
            try {
                query.beforeFirst();
                while (query.next())
                    writePoint(xml, column(itemColumn), column(valueColumn), column(zColumn));
            } catch (SQLException e) {
                throw new RuntimeWrapper(e);
            }
        }
        for (GraphDataPoint point : points)
            writePoint(xml, point.getItem(), point.getValue(), point.getZValue());
        xml.addEndElement();
    }

    private String column(String name) throws SQLException {
        return name == null ? null : query.getString(name);
    }

    private static void writePoint(XMLGenerator xml, Object item, Object value, Object z) {
        xml.addStartElement("point");
        Object[] values = { "item", item, "value", value, "z", z };
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null)
                xml.addAttribute((String) values[i], String.valueOf(values[i + 1]));
        }
        xml.addEndElement();
    }
}
