/*
 * Keeps a process-wide registry of live ClientConnection objects keyed by connection id.
 * ClientConnection reads it to avoid reusing ids, and MessageHandler adds and removes entries; the
 * Hashtable synchronizes each single operation.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;

import java.util.Hashtable;
import java.util.Map;

public class ClientConnectionManager {

    private static final Map<String, ClientConnection> clientConnectionMap = new Hashtable<String, ClientConnection>();
    /**
     * Threshold at which isConnectionAllowedUnderEFR starts consulting the feature router.
     */
    private static int MAX_CLIENT_CONNECTION_UNDER_EFR = 100;

    /**
     * Returns the live map itself, so a caller's changes alter the registry.
     */
    public static Map getConnections() {
        return clientConnectionMap;
    }

    public static void addClientConnection(ClientConnection clientConnection) {
        clientConnectionMap.put(clientConnection.getConnectionId(), clientConnection);
    }

    public static ClientConnection getClientConnection(String connectionId) {
        return clientConnectionMap.get(connectionId);
    }

    public static void removeClientConnection(String connectionId) {
        clientConnectionMap.remove(connectionId);
    }

    public static boolean isConnectionAllowedUnderEFR() {
        // At 100 or more registered connections the feature router is asked about the websocket
        // protocol feature; MessageHandler treats a FeatureNotAvailableException from here as a
        // refusal. Below 100 the router is not called.
        if (clientConnectionMap.size() >= MAX_CLIENT_CONNECTION_UNDER_EFR) {
            FeatureRouter.getInstance().allowFeature(EFRConstants.websocket_protocol.intValue(), null);
        }
        return true;
    }
}
