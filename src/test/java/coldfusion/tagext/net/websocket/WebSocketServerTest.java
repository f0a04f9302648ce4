/*
 * Tests the websocket server's lifecycle through the WsClient helpers: a server is started on a
 * free port with the service on or off and then restarted. A plain TCP connect shows whether the
 * port is listening. A standard-edition test fills the server with 100 clients and expects the
 * next handshake to be refused with 403.
 */
package coldfusion.tagext.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestServer;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;

import java.net.ConnectException;
import java.net.Socket;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class WebSocketServerTest {

    private static boolean running() {
        // Reads the running flag from the implementation class, since CronService-style factory
        // access returns the interface.
        return ((WebSocketServiceImpl) ServiceFactory.getWebsocketService()).isWebSocketServerRunning();
    }

    @Test
    public void serverListensOnItsPortWhileTheServiceIsOnAndFreesItWhenStopped() throws Exception {
        int port = WsClient.freePort();
        TestServer server = WsClient.server(port, true);
        try {
            assertTrue(running());
            // A plain TCP connect succeeding proves the server is listening on the port.
            new Socket("127.0.0.1", port).close();
            server.restart();
            // The restart binds the same port again, which only works if stopping released it.
            assertTrue("the port is free again after a stop", running());

            // Turning the service off and restarting must leave nothing listening, so the connect
            // below is refused.
            WsClient.configure(server, port, false);
            server.restart();
            assertFalse(running());
            try {
                new Socket("127.0.0.1", port).close();
                fail();
            } catch (ConnectException expected) {
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void settingsMissingFromTheConfigFileTakeTheirDefaults() throws Exception {
        TestServer server = new TestServer();
        // The named settings are left out of the written configuration, so the service must fall
        // back to its defaults.
        WsClient.configure(server, 0, false, "port", "flashPolicyPort", "socketTimeout", "maxFrameSize");
        server.start();
        try {
            WebSocketServiceImpl service = (WebSocketServiceImpl) ServiceFactory.getWebsocketService();
            assertEquals(8575, service.getPort());
            assertEquals(1243, service.getFlashPolicyPort());
            assertEquals(300, service.getSocketTimeOut());
            assertEquals(1024, service.getMaxFrameSize());
        } finally {
            server.stop();
        }
    }

    @Test
    public void standardEditionRefusesThe101stClient() throws Exception {
        int port = WsClient.freePort();
        TestServer server = WsClient.server(port, true);
        List<WsClient> clients = new ArrayList<WsClient>();
        try {
            // 100 clients fill the edition's connection limit.
            for (int i = 0; i < 100; i++)
                clients.add(new WsClient(port));
            // Waits up to 5 seconds until the server has registered all 100 connections, so the
            // next client really is the 101st.
            for (long end = System.currentTimeMillis() + 5000; ClientConnectionManager.getConnections().size() < 100
                    && System.currentTimeMillis() < end;)
                Thread.sleep(10);
            try {
                new WsClient(port);
                fail();
            } catch (ExecutionException e) {
                // The handshake failure arrives as the cause of ExecutionException, and its
                // response status is 403.
                assertEquals(403, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
            }
        } finally {
            for (WsClient client : clients)
                client.socket.abort();
            server.stop();
        }
    }
}
