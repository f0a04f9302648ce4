package coldfusion.filter;

/**
 * The data sources of a request. The request keeps no connections of its own, so there is nothing
 * to set up or give back: it passes the request on.
 */
public class DatasourceFilter extends FusionFilter {

    public DatasourceFilter(FusionFilter next) {
        super(next);
    }
}
