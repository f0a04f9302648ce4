package coldfusion;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Boots a copy of src/main/webapp in embedded Jetty on 127.0.0.1 and a free port, so that tests
 * go through the real start and leave the shipped config files as they are.
 */
public class TestServer {

    private final Path webapp;
    private Server server;

    public TestServer() throws IOException {
        // Each instance gets its own uniquely named directory, so editing one test's copy never
        // touches another test's copy or the source tree.
        webapp = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "webapps")), "webapp");
        final Path source = Paths.get("src", "main", "webapp");
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The source root relativizes to an empty path, which resolves to the webapp root
                // itself; createDirectories accepts a directory that already exists.
                Files.createDirectories(webapp.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files.copy without options fails if the target exists; the target directory is
                // new, so every file is copied fresh.
                Files.copy(file, webapp.resolve(source.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static TestServer started() throws Exception {
        TestServer server = new TestServer();
        server.start();
        return server;
    }

    public void start() throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext(webapp.toString(), "/");
        // Parent-first loading makes classes on the test classpath win over copies under WEB-INF.
        context.setParentLoaderPriority(true);
        // A web application that fails to deploy makes server.start() throw, rather than Jetty
        // logging the error and serving the context as unavailable.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public void restart() throws Exception {
        stop();
        start();
    }

    /** The copied web root. */
    public Path getWebapp() {
        return webapp;
    }

    public URL url(String path) throws IOException {
        // The first connector is the one Jetty created from the InetSocketAddress in start;
        // getLocalPort gives the port actually bound in place of the requested 0.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return new URL("http://127.0.0.1:" + port + path);
    }
}
