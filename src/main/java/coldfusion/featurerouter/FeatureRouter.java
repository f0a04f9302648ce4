package coldfusion.featurerouter;

import coldfusion.featurerouter.edition.ServerEdition;
import coldfusion.license.LicenseManager;

import java.util.Map;

/**
 * Routes the feature checks of the server to the edition the licence gives.
 */
public class FeatureRouter {

    private static final FeatureRouter instance = new FeatureRouter();

    private final ServerEdition edition = LicenseManager.getServerEdition();

    public static FeatureRouter getInstance() {
        return instance;
    }

    public ServerEdition getServerEdition() {
        return edition;
    }

    /**
     * Throws FeatureNotAvailableException when the edition does not offer the feature.
     */
    public void allowFeature(int featureCode, Map params) {
        edition.allowFeature(featureCode, null, params);
    }

    /**
     * To be called on the request's thread when it ends: gives back what the request took.
     */
    public void onRequestEnd(Map params) {
        edition.onRequestEnd(params);
    }
}
