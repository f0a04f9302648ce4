/*
 * Runs the ColdFusion test server alongside a JDK HttpServer on loopback that acts as the remote
 * document host. The handler records the Authorization and User-Agent headers it receives and
 * answers with a fixed HTML body. The test passes settings to setCurrentConnectionSettings,
 * fetches the document through the spi HttpURLConnection, and checks the body, the Basic
 * credentials and the agent. Two more fresh connections check that the length and the stream can
 * be read without an explicit connect().
 */
package coldfusion.document.spi;

import static org.junit.Assert.assertEquals;

import coldfusion.TestServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpURLConnectionTest {

    @Test
    public void getSendsTheThreadsCredentialsAndUserAgentAndReturnsTheBody() throws Exception {
        TestServer cf = TestServer.started();
        // The handler writes this map on the HttpServer's thread; the test reads it only after the
        // whole response has arrived.
        final Map<String, String> seen = new HashMap<String, String>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/doc", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                seen.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                seen.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
                // "<p>hello</p>" is 12 bytes in UTF-8, which is the content length asserted
                // further down.
                byte[] body = "<p>hello</p>".getBytes("UTF-8");
                // Giving the exact length makes the server send a Content-Length header instead of
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        try {
            // The assertions check only the last three arguments: the user "bob", the password
            // "pw" and the agent "doc-agent".
            HttpURLConnection.setCurrentConnectionSettings(new URLConnectionSettings(null, 0, null, null, "bob", "pw", "doc-agent"));
            URL url = new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/doc");
            HttpURLConnection c = new HttpURLConnection(url);
            c.connect();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                for (int b; (b = in.read()) != -1;)
                    body.write(b);
            }
            assertEquals("<p>hello</p>", body.toString("UTF-8"));
            // Basic authentication sends "Basic " followed by the Base64 of "user:password", here
            // "bob:pw".
            assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes("UTF-8")), seen.get("Authorization"));
            assertEquals("doc-agent", seen.get("User-Agent"));
            // without connect(), which the first read makes as java.net's API does
            assertEquals(12, new HttpURLConnection(url).getContentLength());
            try (InputStream in = new HttpURLConnection(url).getInputStream()) {
                assertEquals('<', in.read());
            }
        } finally {
            // A delay of 0 stops the HttpServer at once, without waiting for open exchanges.
            http.stop(0);
            cf.stop();
        }
    }
}
