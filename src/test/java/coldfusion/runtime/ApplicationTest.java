/*
 * Runs the demo application through fake requests on a started server and checks its scope, its
 * settings and its end. It also checks how session cookies take settings from the application or
 * the server, and how CGI variables are read from the request. Each new TestRequest becomes the
 * current request, which CFCookie and CgiScope read from when they are constructed.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import demo.Application;

public class ApplicationTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.started();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void applicationStartsOnceAndEndsWhenStopped() throws Exception {
        ApplicationScope app = new TestRequest().application(server, "demo");
        // A second request to the same application gets the same scope object, and
        // onApplicationStart has been counted only once.
        assertSame(app, new TestRequest().application(server, "demo"));
        assertEquals(1, Collections.frequency(Application.events, "onApplicationStart"));
        assertEquals("demo", app.get("applicationName"));
        // The application's settings, as set by demo's Application component, reach its scope: a
        // 2000 timeout, the cookie timeout, the cookie domain, secure cookies and in-memory
        // sessions.
        assertEquals(2000, app.getMaxInactiveInterval());
        ApplicationSettings settings = app.getApplicationSettings();
        assertEquals(86400, settings.getSessionCookieTimeout());
        assertEquals(".example.test", settings.getSessionCookieDomain());
        assertTrue(settings.isSecureSessionCookie());
        assertTrue(settings.isInMemoryEnabled());

        // Stopping the application removes its scope and fires onApplicationEnd with its name.
        ApplicationScopeTracker.stopApplication("demo");
        assertNull(ApplicationScopeTracker.getApplicationScope("demo"));
        assertTrue(Application.events.contains("onApplicationEnd:demo"));
        try {
            // A second stop finds no application and throws.
            ApplicationScopeTracker.stopApplication("demo");
            fail();
        } catch (ApplicationScopeTracker.ApplicationNotFoundException expected) {
        }
    }

    @Test
    public void sessionCookiesTakeTheApplicationsSettingsElseTheServers() throws Exception {
        new TestRequest();
        CFCookie cookie = new CFCookie("CFID", "1");
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        // This request has not joined an application, so the session cookie takes the runtime
        // service's defaults.
        assertEquals(runtime.getSessionCookieTimeout(), cookie.getMaxAge());
        assertEquals(runtime.isHttpOnlySessionCookie(), cookie.isHttpOnly());
        assertEquals(runtime.isSecureSessionCookie(), cookie.getSecure());

        // Once the request is in demo, session cookies take demo's settings instead.
        new TestRequest().application(server, "demo");
        cookie = new CFCookie("CFTOKEN", "2");
        assertEquals(86400, cookie.getMaxAge());
        assertTrue(cookie.isHttpOnly());
        assertTrue(cookie.getSecure());
        assertEquals(".example.test", cookie.getDomain());
        try {
            // CFID is a session cookie name, so setting its attributes explicitly is refused.
            new CFCookie("CFID", "1", false, false, 5, "x.test");
            fail();
        } catch (CFCookie.InvalidCookieOperationException expected) {
        }
        // Other names take the given values: httpOnly false, secure true, a max age of 5 and the
        // domain x.test.
        cookie = new CFCookie("other", "v", false, true, 5, "x.test");
        assertFalse(cookie.isHttpOnly());
        assertTrue(cookie.getSecure());
        assertEquals(5, cookie.getMaxAge());
        assertEquals("x.test", cookie.getDomain());
    }

    @Test
    public void cgiVariablesComeFromTheRequest() throws Exception {
        TestRequest request = new TestRequest();
        // The fake request answers each method by the map key of the same name; headers use the
        // key "getHeader:<name>".
        request.request.put("getServerPort", 8500);
        request.request.put("getMethod", "POST");
        request.request.put("getHeader:User-Agent", "agent <script>");
        CgiScope cgi = new CgiScope();
        assertEquals("8500", cgi.get("SERVER_PORT"));
        assertEquals("POST", cgi.get("request_method"));
        // Only the < of the header value is escaped, and the > is kept as it is.
        assertEquals("agent &lt;script>", cgi.get("HTTP_USER_AGENT"));
        // An unknown CGI name gives an empty string, not null.
        assertEquals("", cgi.get("NO_SUCH_NAME"));
    }
}
