/*
 * Checks that startRegistry leaves a working RMI registry on the given port with no bindings. A
 * JVM-wide RMI socket factory is installed first, so its server sockets bind only to loopback.
 */
package coldfusion.eventgateway.flex.rmi;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;

import org.junit.Test;

public class FlexGatewayRMIRegistryTest {

    @Test
    public void startRegistryListensOnThePort() throws Exception {
        // Keep the registry on the loopback address.
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int port) throws IOException {
                // Backlog 50, bound to the loopback interface only.
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }

            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
        });
        int port;
        // Binding port 0 and closing the socket at once yields a port number for the registry to
        // take.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        FlexGatewayRMIRegistry.startRegistry(port);
        // An empty list() shows the registry answers on that port and holds nothing yet.
        assertEquals(0, LocateRegistry.getRegistry("127.0.0.1", port).list().length);
    }
}
