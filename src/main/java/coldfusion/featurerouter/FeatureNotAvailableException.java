package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;

/**
 * The server's edition does not offer the feature with this code (see EFRConstants).
 */
public class FeatureNotAvailableException extends ApplicationException {

    public int featureCode;

    public FeatureNotAvailableException(int featureCode) {
        this.featureCode = featureCode;
    }
}
