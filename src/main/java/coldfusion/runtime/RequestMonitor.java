package coldfusion.runtime;

/**
 * Watches the time requests take.
 */
public class RequestMonitor {

    /**
     * Whether the current request has run past its time limit. The runtime sets no time limit on
     * requests, so none has.
     */
    public static boolean isRequestTimedOut() {
        return false;
    }
}
