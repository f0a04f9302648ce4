package coldfusion.tagext.net.websocket.server.core;

import java.util.HashMap;

/**
 * The headers of a client's opening request that its connection keeps: origin, location, path,
 * subprot and host.
 */
public class HttpTaskHeader extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
