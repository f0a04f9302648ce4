package coldfusion.filter;

/**
 * Runs a .cfm page within a request. It stands in for the page runtime, which is absent: no .cfm
 * page can be run, so include throws UnsupportedOperationException.
 */
public class CfincludeFilter extends FusionFilter {

    public CfincludeFilter() {
        super(null);
    }

    public void include(String path, FusionContext context) {
        throw new UnsupportedOperationException(path);
    }
}
