package coldfusion.filter;

/**
 * Runs a .cfm page within a request. It stands in for the page runtime, which is absent: no .cfm
 * page can be run, so include runs nothing and the page sets nothing.
 */
public class CfincludeFilter extends FusionFilter {

    public CfincludeFilter() {
        super(null);
    }

    public void include(String path, FusionContext context) {
    }
}
