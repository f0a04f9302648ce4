/*
 * Builds one chart series from a nested tag's attributes and hands it to the enclosing ChartTag
 * when the tag ends. The parent's isZC() flag picks the mode. Outside ZC mode a ChartDataSeries is
 * filled and passed to addDataSeries. In ZC mode a ChartSeries is filled, processed against the
 * parent's InteractiveChart and then added to that chart. setAncestor must run before any
 * attribute setter, because it stores the parent and creates the series object the setters write
 * into.
 */
package coldfusion.tagext.io;

import coldfusion.graph.ChartDataSeries;
import coldfusion.graph.ChartSeries;
import coldfusion.graph.GraphDataPoint;
import coldfusion.graph.GraphDataSeries;
import coldfusion.graph.IChartSeries;
import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.NeoException;
import coldfusion.tagext.ChildTag;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

public class ChartSeriesTag extends ChildTag implements BodyTag {
    /**
     * Series being built: a ChartDataSeries outside ZC mode and a ChartSeries in it, replaced each
     * time resetChartObjects runs.
     */
    private IChartSeries _dataSeries;
    private ChartTag _parentChartTag;
    /**
     * Taken from the parent only in ZC mode and read only in doEndTag.
     */
    private InteractiveChart interactiveChart;

    public ChartSeriesTag() {
        // Passes ChartTag as the ancestor type this child tag works under.
        super(ChartTag.class);
    }

    public void setType(String type) {
        this._dataSeries.setChartType(type);
    }

    public void setQuery(String queryName) {
        // findAttribute searches the page, request, session and application scopes in that order,
        // so the name resolves to the first match.
        Object query = this.pageContext.findAttribute(queryName);
        if (query != null && query instanceof ResultSet) {
            this._dataSeries.setQuery((ResultSet) query);
        } else {
            // A missing attribute and one that is not a ResultSet both fail here, and the
            // exception keeps the name.
            throw new GraphQueryException(queryName);
        }
    }

    public void setItemColumn(String itemColumn) {
        this._dataSeries.setItemColumn(itemColumn);
    }

    public void setValueColumn(String valueColumn) {
        this._dataSeries.setValueColumn(valueColumn);
    }

    public void setZColumn(String zColumn) {
        this._dataSeries.setZColumn(zColumn);
    }

    /**
     * setSeriesLabel and setLabel write the same property, so when both are given the one set last
     * wins. setSeriesColor and setColor below pair up the same way.
     */
    public void setSeriesLabel(String seriesLabel) {
        this._dataSeries.setLabel(seriesLabel);
    }

    public void setLabel(String label) {
        this._dataSeries.setLabel(label);
    }

    public void setSeriesColor(String seriesColor) {
        this._dataSeries.setForeColor(seriesColor);
    }

    public void setColor(String seriesColor) {
        this._dataSeries.setForeColor(seriesColor);
    }

    public void setColorList(String colorList) {
        this._dataSeries.setColorList(colorList);
    }

    public void setPaintStyle(String paintStyle) {
        this._dataSeries.setPaintStyle(paintStyle);
    }

    public void setMarkerStyle(String markerStyle) {
        this._dataSeries.setMarkerStyle(markerStyle);
    }

    public void setDataLabelStyle(String dataLabelStyle) {
        this._dataSeries.setDataLabelStyle(dataLabelStyle);
    }

    public void setAlpha(double alpha) {
        // This setter and the following ZC-only ones do nothing outside ZC mode. Inside it the
        // cast holds because resetChartObjects created a ChartSeries.
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setAlpha(alpha);
        }
    }

    public void setAspect(String aspect) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setAspect(aspect);
        }
    }

    public void setAnimate(Map<String, Object> animate) {
        if (this._parentChartTag.isZC()) {
            ChartSeries chartSeries = (ChartSeries) this._dataSeries;
            chartSeries.setAnimate(animate);
        }
    }

    public void setShadow(Object shadow) {
        if (this._parentChartTag.isZC()) {
            ChartSeries chartSeries = (ChartSeries) this._dataSeries;
            chartSeries.setShadow(shadow);
        }
    }

    public void setBackground(Map<String, String> background) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setBackground(background);
        }
    }

    public void setBevel(Object bevel) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setBevel(bevel);
        }
    }

    public void setMarker(Map<String, Object> marker) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setMarker(marker);
        }
    }

    public void setHovermarker(Map<String, Object> hoverMarker) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setHovermarker(hoverMarker);
        }
    }

    public void setBorder(Map<String, String> border) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setBorder(border);
        }
    }

    public void setTooltip(Map<String, Object> tooltip) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setTooltip(tooltip);
        }
    }

    public void setData(List<List<Object>> data) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setData(data);
        }
    }

    public void setScales(String scales) {
        if (this._parentChartTag.isZC()) {
            ((ChartSeries) this._dataSeries).setScales(scales);
        }
    }

    @Override
    public int doStartTag() {
        // The body is evaluated into a buffer, which lets nested tags add points through
        // addDataPoint before doEndTag hands the series on.
        return BodyTag.EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() {
        if (!this._parentChartTag.isZC()) {
            // The cast requires the non-ZC series to be a GraphDataSeries.
            this._parentChartTag.addDataSeries((GraphDataSeries) this._dataSeries);
        } else {
            ChartSeries chartSeries = (ChartSeries) this._dataSeries;
            // Series data is processed against the chart before the series is added to it.
            chartSeries.processSeriesData(this.interactiveChart);
            this.interactiveChart.addChartSeries(chartSeries);
        }
        // Swaps in a new series so that points added on a later reuse of this instance do not land
        // in the series just handed over.
        this.reset();
        return Tag.EVAL_PAGE;
    }

    protected void addDataPoint(final GraphDataPoint dp) {
        // Null points are dropped instead of reaching the series.
        if (dp != null) {
            this._dataSeries.addDataPoint(dp);
        }
    }

    @Override
    protected void setAncestor(final Tag ancestor) {
        this._parentChartTag = (ChartTag) ancestor;
        // The series is created only now, because its type depends on the mode of the parent just
        // stored.
        this.resetChartObjects();
    }

    @Override
    public void release() {
        // reset reads the parent's mode, so it has to run before the parent is cleared.
        this.reset();
        this._parentChartTag = null;
        super.release();
    }

    protected void reset() {
        this.resetChartObjects();
    }

    private void resetChartObjects() {
        if (!this._parentChartTag.isZC()) {
            this._dataSeries = new ChartDataSeries();
        } else {
            this.interactiveChart = this._parentChartTag.getInteractiveChart();
            this._dataSeries = new ChartSeries();
        }
    }

    /**
     * Raised by setQuery. The public query field holds the attribute name that did not resolve to
     * a ResultSet.
     */
    public static class GraphQueryException extends NeoException {
        public String query;

        GraphQueryException(final String qry) {
            query = qry;
        }
    }
}
