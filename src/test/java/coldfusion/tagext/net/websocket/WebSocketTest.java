/*
 * Drives the websocket protocol against the wsapp application. Class setup starts a server on a
 * free port, creates empty NewsListener.cfc and Echo.cfc files and registers the application. Each
 * test gets clients from client(), which renders the tag to obtain an auth key and sends a
 * welcome, then exchanges Struct messages through send and next. Clients made by a test are kept
 * in the instance list and aborted afterwards, and closeClients waits until the connection manager
 * is empty so counts in the next test start from zero.
 */
package coldfusion.tagext.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wsapp.NewsListener;

/**
 * The websocket jobs against the application wsapp (channels news and stocks), with clients on
 * 127.0.0.1.
 */
public class WebSocketTest {

    private static final String APP = "wsapp";
    private static TestServer server;
    private static int port;
    private final List<WsClient> clients = new ArrayList<WsClient>();

    @BeforeClass
    public static void start() throws Exception {
        port = WsClient.freePort();
        server = WsClient.server(port, true);
        for (String cfc : new String[] { "NewsListener.cfc", "Echo.cfc" })
            Files.createFile(Files.createDirectories(server.getWebapp().resolve(APP)).resolve(cfc));
        new TestRequest().application(server, APP);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Drops the test's clients and waits until the server has let them go. */
    @After
    public void closeClients() throws Exception {
        for (WsClient client : clients)
            client.socket.abort();
        // Waits at most 5 seconds so a slow release cannot hang the suite.
        for (long end = System.currentTimeMillis() + 5000; !ClientConnectionManager.getConnections().isEmpty()
                && System.currentTimeMillis() < end;)
            Thread.sleep(10);
    }

    /** The output of the tag in a page of wsapp. */
    private static String tag(String subscribeTo) throws Exception {
        TestRequest request = new TestRequest();
        request.application(server, APP);
        // The servlet path becomes the page referrer that the tag writes into its init call.
        request.request.put("getServletPath", "/wsapp/index.cfm");
        StringWriter out = new StringWriter();
        // The response writer is a StringWriter so the tag's output can be returned as text.
        request.response.put("getWriter", new PrintWriter(out));
        WebSocketTag tag = new WebSocketTag();
        tag.setPageContext(request.context.pageContext);
        tag.setName("mysock");
        tag.setOnMessage("onMsg");
        tag.setSubscribeTo(subscribeTo);
        // The script is only complete after both start and end tag have run.
        tag.doStartTag();
        tag.doEndTag();
        return out.toString();
    }

    private WsClient client() throws Exception {
        return client(null);
    }

    /** A client that said welcome with the key of a page's tag and the channels to subscribe to. */
    private WsClient client(String subscribeTo) throws Exception {
        // The tag's init call carries a 32-digit upper-case hex key, which the welcome must
        // present as authKey.
        Matcher key = Pattern.compile("init\\('mysock','wsapp','([0-9A-F]{32})'").matcher(tag(null));
        assertTrue(key.find());
        WsClient client = new WsClient(port);
        clients.add(client);
        // subscribeTo may be null, in which case the welcome subscribes to nothing.
        Struct reply = client.send("type", "welcome", "appName", APP, "authKey", key.group(1), "subscribeTo", subscribeTo);
        // Code 0 means success in every reply; -1 means refusal.
        assertEquals(0, reply.get("code"));
        assertEquals("welcome", reply.get("reqType"));
        // The id is kept so later assertions can match publisher and subscriber ids.
        client.id = (String) reply.get("clientid");
        return client;
    }

    private static Struct subscribe(WsClient client, String channel, Object... options) throws Exception {
        return client.send("type", "subscribe", "appName", APP, "channel", channel, "customOptions", map(options));
    }

    private static Map<Object, Object> map(Object... pairs) {
        Map<Object, Object> map = new Struct();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void welcomeAndSubscribeAnswerWithTheClientIdUnlessTheListenerRefuses() throws Exception {
        WsClient client = client();
        // Client ids are decimal digits.
        assertTrue(client.id.matches("\\d+"));
        Struct reply = subscribe(client, "news");
        assertEquals(0, reply.get("code"));
        assertEquals(client.id, reply.get("clientid"));

        reply = subscribe(client, "news.private");
        // The listener refuses the news.private channel with code -1 and "Access denied.".
        assertEquals(-1, reply.get("code"));
        assertEquals("Access denied.", reply.get("msg"));
    }

    @Test
    public void publishedMessagesReachSubscribersThroughTheListenerAndTheirSelectors() throws Exception {
        WsClient subscriber = client();
        // The selector filters published messages on their custom options, so only the team red
        // message passes.
        assertEquals(0, subscribe(subscriber, "news", "selector", "team eq 'red'").get("code"));
        WsClient publisher = client();
        for (String team : new String[] { "blue", "red" }) {
            Struct reply = publisher.send("type", "publish", "appName", APP, "channel", "news.sports", "data", team + " wins",
                    "customOptions", map("team", team));
            assertEquals(0, reply.get("code"));
        }
        // Blue was published first, so if the selector failed this next message would be the blue
        // one.
        Struct message = subscriber.next();
        assertEquals("data", message.get("type"));
        // The data arrives as "[red wins]!", reshaped by the channel listener before delivery.
        assertEquals("[red wins]!", message.get("data"));
        assertEquals(publisher.id, message.get("publisherid"));
        // The reported channel is the subscribed "news", not the published subchannel
        // "news.sports".
        assertEquals("news", message.get("channelname"));
    }

    @Test
    public void aWelcomeSubscribingToAChannelAndItsSubchannelGetsEachMessageOnce() throws Exception {
        WsClient client = client("news.sports,news");
        // The first message after the welcome confirms the channels subscribed to.
        assertEquals("news.sports,news", client.next().get("channelssubscribedto"));
        WebSocketUtil.publishMessage(APP, "news.sports", "goal");
        WebSocketUtil.publishMessage(APP, "news", "rain");
        assertEquals("[goal]!", client.next().get("data"));
        // If the subchannel message were delivered twice, this next message would be "goal" again
        // instead of "rain".
        assertEquals("[rain]!", client.next().get("data"));
    }

    @Test
    public void serverPublishesToChannelsAndSendsToClients() throws Exception {
        WsClient client = client();
        subscribe(client, "stocks");
        WebSocketUtil.publishMessage(APP, "stocks", "up");
        Struct message = client.next();
        assertEquals("up", message.get("data"));
        // A server-side publish reports publisher id "0", and on stocks the data arrives
        // unchanged.
        assertEquals("0", message.get("publisherid"));

        WebSocketUtil.sendMessage(client.id, map("price", 7));
        message = client.next();
        assertEquals("data", message.get("type"));
        // A map sent to one client arrives serialized as JSON.
        assertEquals("{\"price\":7}", message.get("data"));
        try {
            // The test expects no connected client to have id 1, so the send must throw
            // ClientNotConnectedException.
            WebSocketUtil.sendMessage("1", "x");
            fail();
        } catch (WebSocketUtil.ClientNotConnectedException expected) {
        }
    }

    @Test
    public void channelsClientsAndSubscriptionsAreListed() throws Exception {
        WsClient reader = client();
        WsClient trader = client();
        subscribe(reader, "news");
        subscribe(trader, "stocks");
        // Publishing to news.tech makes it a subchannel of news in the listings below.
        WebSocketUtil.publishMessage(APP, "news.tech", "x");

        // The top-level channels come back in this order, without subchannels.
        assertEquals(Arrays.asList("news", "stocks"), WebSocketUtil.getAllChannels(APP));
        assertTrue(WebSocketUtil.getAllChannels(APP, "news").contains("news.tech"));
        List all = WebSocketUtil.getAllClients(APP);
        assertEquals(2, all.size());
        // getAllClients entries are maps holding just the client id.
        assertTrue(all.contains(Collections.singletonMap("id", trader.id)));
        List<Map> news = WebSocketUtil.getClients(APP, "news");
        assertEquals(1, news.size());
        assertEquals(reader.id, news.get(0).get("clientid"));
        assertEquals("news", ((Map) news.get(0).get("subscriberinfo")).get("channelname"));

        assertEquals(1, trader.send("type", "getSubscriberCount", "appName", APP, "channel", "stocks").get("subscriberCount"));
        assertEquals(Arrays.asList("stocks"), trader.send("type", "getSubscriptions", "appName", APP).get("channels"));
    }

    @Test
    public void clientsInvokeComponentsAndAuthenticateThroughTheApplication() throws Exception {
        WsClient client = client();
        Struct reply = client.send("type", "invoke", "appName", APP, "cfcName", "Echo", "cfcMethod", "hello",
                "methodArguments", Arrays.asList("bob"), "referrer", "/wsapp/index.cfm");
        assertEquals("\"hello bob\"", reply.get("data"));

        reply = client.send("type", "authenticate", "appName", APP, "username", "bob", "password", "secret");
        assertEquals(0, reply.get("code"));
        reply = client.send("type", "authenticate", "appName", APP, "username", "bob", "password", "guess");
        assertEquals(-1, reply.get("code"));
        assertEquals("Authentication failed.", reply.get("msg"));
        // An unknown application fails authentication with the same message as a wrong password.
        reply = client.send("type", "authenticate", "appName", "nosuchapp", "username", "bob", "password", "secret");
        assertEquals("Authentication failed.", reply.get("msg"));
    }

    @Test
    public void unsubscribeAndCloseRunAfterUnsubscribeOncePerChannel() throws Exception {
        // The listener's list is static and shared by tests, so it is cleared first.
        NewsListener.unsubscribed.clear();
        WsClient client = client();
        subscribe(client, "news");
        assertEquals(0, client.send("type", "unsubscribe", "appName", APP, "channel", "news").get("code"));
        assertEquals(Arrays.asList("news"), NewsListener.unsubscribed);

        subscribe(client, "news.sports");
        subscribe(client, "news.tech");
        // 1000 is the normal-closure code.
        client.socket.sendClose(1000, "");
        // Waits up to 5 seconds for the close to complete before checking the server side.
        client.closed.get(5, TimeUnit.SECONDS);
        assertNull(ClientConnectionManager.getClientConnection(client.id));
        // Closing runs the unsubscribe callback once for each channel still subscribed, after the
        // earlier explicit one for news.
        assertEquals(Arrays.asList("news", "news.sports", "news.tech"), NewsListener.unsubscribed);
    }

    @Test
    public void tagWritesTheClientScriptAndRefusesUnknownChannels() throws Exception {
        String page = tag("news,stocks.nasdaq");
        assertTrue(page, page.contains("/cfwebsocketCore.js\"></script>"));
        assertTrue(page, page.contains("/cfwebsocketChannel.js\"></script>"));
        assertTrue(page, page.contains("var mysock;"));
        // (?s) lets the dots match across lines of the page; the init call lists name,
        // application, key, channels, handler and referrer.
        assertTrue(page, page.matches("(?s).*mysock = \\S+WebSocket.init\\('mysock','wsapp','[0-9A-F]{32}',"
                + "'news,stocks.nasdaq',onMsg,null,null,null,'/wsapp/index.cfm'\\);.*"));
        try {
            tag("news,nosuch");
            fail();
        } catch (WebSocketTag.InvalidSubscribeToEntryException e) {
            // The exception names the first channel that is not configured.
            assertEquals("nosuch", e.channelName);
        }
    }
}
