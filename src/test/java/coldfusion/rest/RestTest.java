/*
 * Registers REST applications, each a temporary folder of empty components, and drives them over
 * HTTP against a running test server. It checks routing, argument binding, content negotiation,
 * errors, WADL, and the life of each application through register, refresh, restart and
 * unregister. Applications listed in rest.xml before start or restart begin on their first
 * request, so some tests rewrite rest.xml and restart the server to reach that path. The tests
 * share one server and its mappings. Each test that adds an application unregisters it again so
 * that later tests, which copy the current mappings into rest.xml, don't pick it up.
 */
package coldfusion.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ConfigMap;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.IOUtils;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST applications of the components in rest/ (see src/test/java/rest) in folders under target,
 * called over HTTP. The application "demo" is registered once for all tests.
 */
public class RestTest {

    private static TestServer server;
    /**
     * Absolute folder paths of the applications; the paths also serve as the keys of the service's
     * mappings.
     */
    private static String demo;
    private static String first;
    private static String gone;
    private static String cshop;

    /**
     * "first", "gone", "parallel" and "cshop" are in rest.xml at the start, so their first request
     * starts them; only "parallel" has rest/Para.cfc, and only cshop has an Application.cfm. An
     * application beside demo with rest/Hello.cfc is unregistered at the end of its test, since a
     * call to demo's rest/Hello.cfc may run the same file of another started application.
     */
    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        ConfigMap apps = new ConfigMap();
        // The map goes from folder to application name. Each assignment keeps the folder so that a
        // test can unregister it later.
        apps.put(first = folder("Hello"), "first");
        apps.put(gone = folder("Hello"), "gone");
        apps.put(folder("Para"), "parallel");
        apps.put(cshop = folder("Hello"), "cshop");
        Files.createFile(Paths.get(cshop, "Application.cfm"));
        // The file is written before the server starts, with no default application, so these four
        // are read at start but are not started yet.
        store(null, apps);
        server.start();
        demo = folder("Hello", "Application");
        // demo is registered through the running service rather than through rest.xml, which
        // stores its mapping at once.
        service().registerApplication(demo, "demo");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Writes rest.xml with the default application's folder and the folders' names. */
    private static void store(String defaultApp, Map<String, String> apps) throws IOException {
        try (XMLEncoder out = new XMLEncoder(Files.newOutputStream(server.getWebapp().resolve("WEB-INF/server/rest.xml")))) {
            // The Vector holds the default folder first, which may be null, and then the map; the
            // encoder is closed by the try block.
            out.writeObject(new Vector<Object>(Arrays.asList(defaultApp, apps)));
        }
    }

    /** The REST service, called within a request as the server's own callers are. */
    private static JaxRsService service() {
        // The new TestRequest is made only for what constructing it does; its reference is not
        // kept.
        new TestRequest();
        return ServiceFactory.getJaxRsService();
    }

    /** A new folder holding rest/&lt;name&gt;.cfc for each name. */
    private static String folder(String... components) throws IOException {
        // Each call creates a unique "app…" folder under target/restapps. It is made absolute
        // because the path is used as the mapping key.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "restapps")), "app").toAbsolutePath();
        for (String name : components)
            Files.createFile(Files.createDirectories(dir.resolve("rest")).resolve(name + ".cfc"));
        return dir.toString();
    }

    /** A call; headers are names and values in turn, Content-Type among them when a body is sent. */
    private static HttpURLConnection call(String method, String path, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) server.url(path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        // Headers are read two at a time, so the array must hold an even count.
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return c;
    }

    /** The body of the answer, which must have the status. */
    private static String read(HttpURLConnection c, int status) throws IOException {
        assertEquals(status, c.getResponseCode());
        // HttpURLConnection throws from getInputStream for error statuses, so their body comes
        // from getErrorStream. That stream can be null when there is no body, which yields "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(IOUtils.toByteArray(in), "UTF-8");
    }

    private static String get(String path, int status) throws IOException {
        return read(call("GET", path, null), status);
    }

    @Test
    public void registerStoresTheMappingAndRefusesANestedFolder() throws Exception {
        assertEquals("demo", service().getMappings().get(demo));
        String stored = new String(Files.readAllBytes(server.getWebapp().resolve("WEB-INF/server/rest.xml")), "UTF-8");
        // XMLEncoder writes the name as a string element, so the stored file holds both the folder
        // and "<string>demo</string>".
        assertTrue(stored.contains(demo) && stored.contains("<string>demo</string>"));
        try {
            // demo's rest subfolder lies inside a registered application folder, so registering it
            // is refused.
            service().registerApplication(new File(demo, "rest").getPath(), "inner");
            fail();
        } catch (JaxRsServiceImpl.NestedRestAppException expected) {
        }
        // The refused registration leaves no mapping behind.
        assertFalse(service().getMappings().containsValue("inner"));
    }

    @Test
    public void getRunsTheFunctionWithPathAndQueryArgumentsAndTheRequestEndGivesBackThePermit() throws Exception {
        assertEquals("Hello bob", get("/rest/demo/hello/greet/bob", 200));
        // The application name in the path and the query argument name are both matched without
        // regard to case.
        assertEquals("Hi ann", get("/rest/DEMO/hello/greet/ann?SALUTE=Hi", 200));
        get("/rest/demo/hello/nothing", 404);
        // greet took the edition's one permit: another thread gets it once the request has ended
        Executors.newSingleThreadExecutor().submit(() -> {
            // If the permit were never returned, this task would not finish, and the 5 s wait
            // would fail the test with a timeout.
            FeatureRouter.getInstance().allowFeature(0, null);
            FeatureRouter.getInstance().onRequestEnd(null);
            return null;
        }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void formFieldsAndJsonBodyReachTheFunction() throws Exception {
        // The form field NAME reaches the function's name argument, again without regard to case.
        assertEquals("Ann 3", read(call("POST", "/rest/demo/hello/form", "NAME=Ann&age=3",
                "Content-Type", "application/x-www-form-urlencoded"), 200));
        assertEquals("Bo 4", read(call("PUT", "/rest/demo/hello/json", "{\"name\":\"Bo\",\"age\":4}",
                "Content-Type", "application/json"), 200));
    }

    @Test
    public void aStructIsAnsweredAsJsonOrXmlBySuffixOrAcceptHeader() throws Exception {
        String json = get("/rest/demo/hello/info.json", 200);
        assertTrue(json, json.startsWith("{") && json.contains("\"app\":\"restdemo\"") && json.contains("\"name\":\"bob\""));
        String xml = get("/rest/demo/hello/info.xml", 200);
        assertTrue(xml, xml.startsWith("<STRUCT") && xml.contains("restdemo"));
        HttpURLConnection c = call("GET", "/rest/demo/hello/info", null, "Accept", "application/xml");
        // The Accept header selects the same body as the .xml suffix does.
        assertEquals(xml, read(c, 200));
        assertTrue(c.getContentType().startsWith("application/xml"));
        c = call("GET", "/rest/demo/hello/info", null, "Accept", "application/json");
        assertEquals(json, read(c, 200));
        assertTrue(c.getContentType().startsWith("application/json"));
    }

    @Test
    public void aStructIsAnsweredAsJsonForAnyType() throws Exception {
        HttpURLConnection c = call("GET", "/rest/demo/hello/info", null, "Accept", "*/*");
        String json = read(c, 200);
        assertTrue(json, json.startsWith("{") && json.contains("\"name\":\"bob\""));
        assertTrue(c.getContentType().startsWith("application/json"));
    }

    @Test
    public void theFirstRequestToAnApplicationRunsWithItsOwnRequest() throws Exception {
        String json = get("/rest/first/hello/info.json", 200);
        // The method GET shows that the first request to the not yet started application sees its
        // own request data.
        assertTrue(json, json.contains("\"method\":\"GET\""));
        service().unregisterApplication(first);
    }

    @Test
    public void anApplicationUnregisteredBeforeItsFirstRequestIsNotServed() throws Exception {
        service().unregisterApplication(gone);
        // gone was in rest.xml but is removed before any request has started it, so it is answered
        // 500 with a not-found message.
        assertTrue(get("/rest/gone/hello/info", 500).contains("REST application gone not found"));
    }

    /** Eight requests at once to the path, each answered with the answer. */
    private static void getAtOnce(String path, String answer) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Each task counts down and then waits until all eight have started. The requests
        // therefore reach the application together, mostly before it has started.
        CountDownLatch ready = new CountDownLatch(8);
        List<Future<String>> answers = new ArrayList<Future<String>>();
        for (int i = 0; i < 8; i++)
            answers.add(pool.submit(() -> {
                ready.countDown();
                ready.await();
                return get(path, 200);
            }));
        for (Future<String> each : answers)
            assertEquals(answer, each.get(20, TimeUnit.SECONDS));
        pool.shutdown();
    }

    @Test
    public void parallelFirstRequestsAreAllServed() throws Exception {
        // parallel is listed in rest.xml but has not been started by an earlier request.
        getAtOnce("/rest/parallel/para", "para");
    }

    /** The default application of rest.xml at a start is started by its first request. */
    @Test
    public void parallelFirstRequestsToTheDefaultApplicationAreAllServed() throws Exception {
        String shop = folder("Orders");
        ConfigMap apps = new ConfigMap();
        // The current mappings are copied so that the rewritten rest.xml keeps every registered
        // application, with shop added as the default.
        apps.putAll(service().getMappings());
        apps.put(shop, "shop");
        store(shop, apps);
        server.restart();
        // The path names no application, so the default one serves it, through its Orders
        // component.
        getAtOnce("/rest/orders", "orders");
        service().unregisterApplication(shop);
    }

    /** An application whose container fails to start, here for want of a REST component, is not found. */
    @Test
    public void anApplicationThatFailsToStartIsNotFoundByNameOrAsTheDefault() throws Exception {
        // The folder has no REST component, so its container cannot start.
        String empty = folder();
        ConfigMap apps = new ConfigMap();
        apps.putAll(service().getMappings());
        apps.put(empty, "empty");
        store(empty, apps);
        server.restart();
        assertTrue(get("/rest/empty/hello/info", 500).contains("REST application empty not found"));
        // With no working default, "hello" is taken as an application name, and the answer must be
        // a plain not-found message rather than a null pointer failure.
        String error = get("/rest/hello/info", 500);
        assertTrue(error, error.contains("REST application hello not found") && !error.contains("NullPointerException"));
        service().unregisterApplication(empty);
    }

    @Test
    public void theFirstRequestToAnApplicationWithAnApplicationCfmRunsWithItsOwnRequest() throws Exception {
        String json = get("/rest/cshop/hello/info.json", 200);
        assertTrue(json, json.contains("\"method\":\"GET\""));
        service().unregisterApplication(cshop);
    }

    @Test
    public void theApplicationCfcAtTheFolderRootNamesAnApplicationOutsideTheWebRoot() throws Exception {
        String dir = folder("Hello");
        Files.createFile(Paths.get(dir, "Application.cfc"));
        // without its class, as when the file does not compile, registering gives the reason
        JaxRsService service = service();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The loader has no URLs and a null parent, so the application's compiled class cannot be
        // found through it. The finally block puts the normal loader back before the second
        // registration.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            // A null name is passed, and the application is later served under the name rootapp.
            service.registerApplication(dir, null);
            fail();
        } catch (ApplicationException e) {
            assertTrue(e.toString(), e.getCause() instanceof CfJspPage.NoSuchTemplateException);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        service().registerApplication(dir, null);
        get("/rest/rootapp/hello/info.json", 200);
        service().unregisterApplication(dir);
    }

    @Test
    public void aCustomResponseIsAnsweredAsSet() throws Exception {
        // The body is empty. The function sets the status 201, a custom header and a custom
        // content type, and all three must come back unchanged.
        HttpURLConnection c = call("POST", "/rest/demo/hello/made", "");
        assertEquals("made", read(c, 201));
        assertEquals("yes", c.getHeaderField("X-Made"));
        assertTrue(c.getContentType().startsWith("text/x-made"));
    }

    @Test
    public void anErrorIs500WithItsMessageAsTextOrHtml() throws Exception {
        // With text/plain the message comes back as it is; with text/html it is wrapped in a page,
        // and the < and > are escaped.
        assertEquals("boom <1>", read(call("GET", "/rest/demo/hello/fail", null, "Accept", "text/plain"), 500));
        HttpURLConnection c = call("GET", "/rest/demo/hello/fail", null, "Accept", "text/html");
        String html = read(c, 500);
        assertTrue(html, html.startsWith("<html>") && html.contains("boom &lt;1&gt;"));
        assertTrue(c.getContentType().startsWith("text/html"));
    }

    @Test
    public void theDefaultApplicationIsServedWithoutItsNameUntilUnregistered() throws Exception {
        String other = folder("Hello");
        // The third argument makes other the default application, so its components are served
        // without an application name in the path.
        service().registerApplication(other, "other", true);
        assertEquals("Hello x", get("/rest/hello/greet/x", 200));
        service().unregisterApplication(other);
        // Once the default is unregistered, "hello" is taken as an application name and is not
        // found.
        String error = get("/rest/hello/greet/x", 500);
        assertTrue(error, error.contains("REST application hello not found") && !error.contains("NullPointerException"));
    }

    @Test
    public void refreshServesAnAddedComponentARestartKeepsTheApplicationAndUnregisterDropsIt() throws Exception {
        String more = folder("Hello");
        service().registerApplication(more, "more");
        get("/rest/more/rest/Bye", 404);
        Files.createFile(Paths.get(more, "rest", "Bye.cfc"));
        // The count of template roots before the refresh. It must come out equal afterwards,
        // because the new container adds the folder's roots again.
        int roots = TemplateProxyFactory.getRoots().size();
        service().refreshApplication(more);
        // the replaced container is destroyed: its folders are roots no more
        assertEquals(roots, TemplateProxyFactory.getRoots().size());
        assertEquals("bye", get("/rest/more/rest/Bye", 200));

        // The registration is kept in rest.xml, so the application survives a restart and serves
        // Bye again.
        server.restart();
        assertEquals("bye", get("/rest/more/rest/Bye", 200));
        service().unregisterApplication(more);
        assertTrue(get("/rest/more/rest/Bye", 500).contains("REST application more not found"));
        // Unregistering removes the folder's mapping as well as stopping it from being served.
        assertFalse(service().getMappings().containsKey(more));
    }

    @Test
    public void theApplicationDescribesItselfInWadl() throws Exception {
        // application.wadl under the application's path answers with a description listing the
        // hello resource and its greet/{name} path.
        HttpURLConnection c = call("GET", "/rest/demo/application.wadl", null);
        String wadl = read(c, 200);
        assertTrue(wadl, wadl.contains("<application") && wadl.contains("path=\"hello\"") && wadl.contains("greet/{name}"));
        assertTrue(c.getContentType().startsWith("application/vnd.sun.wadl+xml"));
    }
}
