package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.handler.FeatureRouterHandler;

import java.util.Map;

/**
 * The handler of the features the standard edition allows without a configuration of their own:
 * the edition's lock, taken before, is all they need, so there is nothing more to do.
 */
public class GenericStandardRouterHandler implements FeatureRouterHandler {

    public void handleRouterRequest(int featureCode, Map config, Map params) {
    }
}
