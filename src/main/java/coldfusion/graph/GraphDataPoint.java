package coldfusion.graph;

/**
 * One data point a page gives a chart series: its item (the category), its value and its z value
 * (a bubble's size, a gauge's size...; null when none).
 */
public interface GraphDataPoint {

    public String getItem();

    public Object getValue();

    public Object getZValue();
}
