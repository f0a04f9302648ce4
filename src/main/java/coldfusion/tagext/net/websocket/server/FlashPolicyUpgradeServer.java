package coldfusion.tagext.net.websocket.server;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves the socket policy that lets Flash clients (the fallback of browsers without
 * websockets) connect to the websocket port: it listens on the service's Flash policy port and
 * answers each &lt;policy-file-request/&gt; with the policy.
 */
public class FlashPolicyUpgradeServer extends Thread {

    private final byte[] policy;
    private ServerSocket serverSocket;

    /**
     * Starts serving; a port in use is logged and nothing is served.
     *
     * @param port the websocket port the policy allows
     */
    public FlashPolicyUpgradeServer(int port) {
        super("FlashPolicyUpgradeServer");
        policy = ("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"" + port
                + "\"/></cross-domain-policy>\0").getBytes(StandardCharsets.US_ASCII);
        WebSocketService service = ServiceFactory.getWebsocketService();
        try {
            serverSocket = new ServerSocket(service.getFlashPolicyPort(), 50, InetAddress.getByName(service.getBindAddress()));
        } catch (IOException e) {
            CFLogs.SERVER_LOG.info("Flash policy server could not be started on port " + service.getFlashPolicyPort() + ": " + e);
            return;
        }
        setDaemon(true);
        start();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = socket.getInputStream();
                for (int b = in.read(); b > 0; b = in.read()) {
                }
                socket.getOutputStream().write(policy);
            } catch (IOException e) {
                // the client went away, or the server stopped
            }
        }
    }

    public void stopServer() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
