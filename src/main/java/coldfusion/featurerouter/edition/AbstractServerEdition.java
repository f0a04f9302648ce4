package coldfusion.featurerouter.edition;

/**
 * What every edition shares: its name, and which feature codes belong to event gateways.
 */
public abstract class AbstractServerEdition implements ServerEdition {

    private final String editionName;

    public AbstractServerEdition(String editionName) {
        this.editionName = editionName;
    }

    public String getEditionName() {
        return editionName;
    }

    /**
     * Whether the code is an event gateway's. The server has no event gateways, so none is.
     */
    public boolean isGatewayFeature(int featureCode) {
        return false;
    }
}
