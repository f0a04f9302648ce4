package coldfusion.server;

import java.util.HashMap;

/**
 * A service's settings as they are stored in its config file. Null values are allowed.
 */
public class ConfigMap extends HashMap {

    private static final long serialVersionUID = 1L;

    public ConfigMap() {
    }

    /**
     * Ties the map to the service that stores it, under the given setting name; the service
     * stores it as a whole (see ServiceBase.store), so nothing is kept here.
     */
    public void init(ServiceBase service, String name) {
    }
}
