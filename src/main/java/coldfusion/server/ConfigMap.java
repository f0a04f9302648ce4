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
     * Names the map as a part of the service's settings. The map keeps no link to the service.
     */
    public void init(Service service, String name) {
    }

    /**
     * The service to tell of changes to the map. Nothing listens: a service reads its settings
     * at start.
     */
    public void setConfigMapListener(Service listener) {
    }
}
