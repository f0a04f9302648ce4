package coldfusion.runtime;

import coldfusion.featurerouter.FeatureRouter;

import java.util.Map;

/**
 * Told when a request ends, on the request's thread: it tells the edition, which gives back what
 * the request took (see FeatureRouter.onRequestEnd).
 */
public class RequestLifecycleListener {

    /**
     * @param requestType the kind of request, such as 2 for a REST call
     */
    public static void onRequestEnd(int requestType, Map params) {
        FeatureRouter.getInstance().onRequestEnd(params);
    }
}
