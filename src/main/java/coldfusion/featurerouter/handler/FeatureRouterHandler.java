package coldfusion.featurerouter.handler;

import java.util.Map;

/**
 * Runs the edition's part of a feature the edition has allowed.
 */
public interface FeatureRouterHandler {

    /**
     * @param config the feature's configuration, null when it has none
     * @param params what the caller passed to allowFeature
     */
    public void handleRouterRequest(int featureCode, Map config, Map params);
}
