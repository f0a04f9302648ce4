package coldfusion.filter;

/**
 * Counts a request of the given kind (such as "WEB SERVICE REQUEST") for the server monitor, which
 * keeps no request counts (see MonitoringService): it passes the request on.
 */
public class MonitoringFilter extends FusionFilter {

    public MonitoringFilter(FusionFilter next, String requestType) {
        super(next);
    }
}
