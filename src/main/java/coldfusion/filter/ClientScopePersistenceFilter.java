package coldfusion.filter;

/**
 * Keeps a request's client scope. The server has no client scope, so it passes the request on.
 */
public class ClientScopePersistenceFilter extends FusionFilter {

    public ClientScopePersistenceFilter(FusionFilter next) {
        super(next);
    }
}
