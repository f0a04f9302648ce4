package coldfusion.server;

import java.util.HashMap;

/**
 * A service's settings as they are stored in its config file. Null values are allowed.
 */
public class ConfigMap extends HashMap {

    private static final long serialVersionUID = 1L;

    public ConfigMap() {
    }
}
