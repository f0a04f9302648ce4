package coldfusion.graph;

import coldfusion.runtime.xml.XMLGenerator;

/**
 * A series of a server-rendered chart (Chart): it writes itself into the chart's content XML.
 */
public interface GraphDataSeries {

    /**
     * The series' type, such as "bar"; null when it has none.
     */
    public String getChartType();

    /**
     * Writes the series element, with its points.
     */
    public void writeContent(XMLGenerator xml);
}
