/*
 * Checks session tracking for the demo application on a started server, using fake requests and
 * HttpSessions. One test covers cookie sessions: the CFID/CFTOKEN cookies of one response find the
 * same scope again, and the session ends when it is invalidated or swept on expiry. J2EE sessions,
 * stored as an attribute of the HttpSession, are also found again. A second test serializes that
 * attribute and shows that a struct holding a component comes back with its state and can still be
 * invoked. The shared sweep interval is lowered so that expiry happens within the wait.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import coldfusion.TestRequest;
import coldfusion.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import demo.Application;

public class SessionTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.started();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpSession httpSession(String id, Map<String, Object> attributes) {
        // The fake HttpSession answers getId from this key; its other calls go through the same
        // map.
        attributes.put("getId", id);
        return TestRequest.fake(HttpSession.class, attributes);
    }

    @Test
    public void sessionsAreFoundAgainUntilTheyEndOrExpire() throws Exception {
        // the first sweep runs 10 s after SessionTracker loads, the next ones every 100 ms
        SessionTracker.mSweepInterval = 100;
        // The count is taken first because Application.events is shared by every test that runs
        // demo.
        int starts = Collections.frequency(Application.events, "onSessionStart");
        TestRequest first = new TestRequest();
        first.application(server, "demo");
        SessionScope session = (SessionScope) first.context.hiddenScope.get("SESSION");
        assertTrue(session instanceof MemorySessionScope);
        // The session cookies set on the first response are sent with the second request so that
        // it finds the same session.
        List cookies = (List) first.response.get("addCookie");
        TestRequest second = new TestRequest();
        second.request.put("getCookies", cookies.toArray(new Cookie[0]));
        second.application(server, "demo");
        assertSame(session, second.context.hiddenScope.get("SESSION"));
        // Only one onSessionStart was added by the two requests.
        assertEquals(starts + 1, Collections.frequency(Application.events, "onSessionStart"));

        HttpSession http = httpSession("j1", TestRequest.values());
        // A J2EE session is found again through the same HttpSession.
        SessionScope j2ee = SessionTracker.createSession(http, "demo");
        assertSame(j2ee, SessionTracker.getSession(http, "demo"));

        String cfid = (String) session.get("cfid");
        String cftoken = (String) session.get("cftoken");
        // With no arguments, the session ended is the one of the current request, as the asserts
        // show: it can no longer be found, and onSessionEnd fired with its id.
        SessionTracker.sessionInvalidate();
        assertNull(SessionTracker.getSession("demo", cfid, cftoken));
        assertTrue(Application.events.contains("onSessionEnd:" + session.getSessionId()));

        TestRequest third = new TestRequest();
        third.application(server, "demo");
        SessionScope expiring = (SessionScope) third.context.hiddenScope.get("SESSION");
        // Polls every 100 ms, for up to 200 rounds or 20 s, until the sweeper has expired this
        // untouched session.
        for (int i = 0; i < 200 && !Application.events.contains("onSessionEnd:" + expiring.getSessionId()); i++)
            Thread.sleep(100);
        assertTrue(Application.events.contains("onSessionEnd:" + expiring.getSessionId()));
        assertNull(SessionTracker.getSession("demo", (String) expiring.get("cfid"), (String) expiring.get("cftoken")));
    }

    @Test
    public void sessionValuesSurviveSerialization() throws Throwable {
        TestRequest request = new TestRequest();
        request.application(server, "demo");
        TemplateProxy component = TemplateProxyFactory.resolveFile(request.context.pageContext,
                new File(server.getWebapp().resolve("demo/Application.cfc").toString()));
        // State set on the component's this scope, which must survive serialization.
        component.getThisScope().put("count", 5);
        Struct cart = new Struct();
        cart.put("Component", component);
        cart.put("Items", new Struct());
        Map<String, Object> attributes = TestRequest.values();
        // The scope is stored through the fake HttpSession into attributes, under the key
        // "getAttribute:demo".
        SessionTracker.createSession(httpSession("j2", attributes), "demo").put("cart", cart);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // That stored object is serialized and read back into a fresh map, as a session moved
        // between servers would be.
        new ObjectOutputStream(bytes).writeObject(attributes.get("getAttribute:demo"));
        Map<String, Object> restored = TestRequest.values();
        restored.put("getAttribute:demo", new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

        SessionScope session = SessionTracker.getSession(httpSession("j2", restored), "demo");
        // Keys are looked up in a different case from the one they were stored in, so the restored
        // structs still match names without regard to case.
        cart = (Struct) session.get("CART");
        assertTrue(cart.get("items") instanceof Struct);
        component = (TemplateProxy) cart.get("component");
        assertEquals(5, component.getThisScope().get("COUNT"));
        assertEquals("demo.Application", component.getMetadata().get("NAME"));
        int starts = Collections.frequency(Application.events, "onSessionStart");
        // The restored component can still run a method, which adds one onSessionStart.
        component.invoke("onSessionStart", new Object[0], request.context.pageContext);
        assertEquals(starts + 1, Collections.frequency(Application.events, "onSessionStart"));
    }
}
