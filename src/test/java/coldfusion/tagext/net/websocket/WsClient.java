package coldfusion.tagext.net.websocket;

import static org.junit.Assert.assertNotNull;

import coldfusion.TestServer;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A websocket client of the tests (the JDK's) on 127.0.0.1, which reads the server's messages as
 * structures; and the start of a server whose websocket service has a port of its own.
 */
public class WsClient implements WebSocket.Listener {

    private static final HttpClient http = HttpClient.newHttpClient();

    public final WebSocket socket;
    public final CompletableFuture<Integer> closed = new CompletableFuture<Integer>();
    public String id;
    private final BlockingQueue<Struct> messages = new LinkedBlockingQueue<Struct>();
    private final StringBuilder text = new StringBuilder();

    public WsClient(int port) throws Exception {
        socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), this).get(5, TimeUnit.SECONDS);
    }

    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            messages.add((Struct) JSONUtils.deserializeJSON(text.toString()));
            text.setLength(0);
        }
        webSocket.request(1);
        return null;
    }

    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        closed.complete(statusCode);
        return null;
    }

    /** Sends the JSON object of the names and values in turn and gives the next message. */
    public Struct send(Object... pairs) throws Exception {
        Map<Object, Object> request = new LinkedHashMap<Object, Object>();
        for (int i = 0; i < pairs.length; i += 2)
            request.put(pairs[i], pairs[i + 1]);
        socket.sendText(JSONUtils.serializeJSON(request), true).get(5, TimeUnit.SECONDS);
        return next();
    }

    public Struct next() throws InterruptedException {
        Struct message = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        return message;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A started server whose websocket service is on or off on the port. */
    public static TestServer server(int port, boolean enabled) throws Exception {
        TestServer server = new TestServer();
        configure(server, port, enabled);
        server.start();
        return server;
    }

    /** Sets the port and the on switch, and drops the settings named missing. */
    public static void configure(TestServer server, int port, boolean enabled, String... missing) throws Exception {
        File file = server.getWebapp().resolve("WEB-INF/server/websocket.xml").toFile();
        ConfigMap settings;
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file))) {
            settings = (ConfigMap) decoder.readObject();
        }
        settings.put("port", String.valueOf(port));
        settings.put("startWebSocketService", enabled);
        settings.keySet().removeAll(Arrays.asList(missing));
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
            encoder.writeObject(settings);
        }
    }
}
