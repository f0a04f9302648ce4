package coldfusion.filter;

/**
 * Records a request for the request monitor, which is off (see isFilterEnabled): it passes the
 * request on.
 */
public class RequestMonitorFilter extends FusionFilter {

    public RequestMonitorFilter(FusionFilter next) {
        super(next);
    }

    /**
     * Whether requests are recorded: the server has no request monitor.
     */
    public static boolean isFilterEnabled() {
        return false;
    }
}
