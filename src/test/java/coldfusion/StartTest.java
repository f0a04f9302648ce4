/*
 * Starts the test server and checks that the main servlet is registered and the runtime root is
 * WEB-INF/server under the webapp. It then checks that the scheduler runs a task set about 100 ms
 * ahead, and holds shutdown tasks until the server stops.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {

    @Test
    public void startRunsTheServerAndStopRunsShutdownTasks() throws Exception {
        TestServer server = TestServer.started();
        assertNotNull(CfmServlet.getCfmServlet());
        // Both sides are made canonical, so relative paths, "..", or links do not make equal
        // directories differ.
        assertEquals(server.getWebapp().resolve("WEB-INF/server").toFile().getCanonicalFile(),
                new File(ServiceFactory.getRuntimeService().getRootDir()).getCanonicalFile());

        SchedulerService scheduler = ServiceFactory.getSchedulerService();
        final CountDownLatch ran = new CountDownLatch(1);
        final CountDownLatch shutdown = new CountDownLatch(1);
        scheduler.schedule(new Runnable() {
            public void run() {
                ran.countDown();
            }
        }, System.currentTimeMillis() + 100);
        scheduler.scheduleForShutDown(new Runnable() {
            public void run() {
                shutdown.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The shutdown task must not have run while the server is still up.
        assertEquals(1, shutdown.getCount());

        server.stop();
        // Checked without waiting, so stop must run the shutdown tasks before it returns.
        assertEquals(0, shutdown.getCount());
        assertNull(CfmServlet.getCfmServlet());
    }
}
