/*
 * Runs against a server started once for the class and never stopped here. It checks that the
 * FeatureRouter reports the Standard edition, refuses a chart feature, and lets only one request
 * hold its permit at a time: a second allowFeature call blocks until the first holder calls
 * onRequestEnd. It also checks that the monitoring service refuses settings and start calls while
 * reporting zero memory.
 */
package coldfusion.featurerouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestServer;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditionTest {

    @BeforeClass
    public static void start() throws Exception {
        // The returned server is not kept; it stays up for every test in the class.
        TestServer.started();
    }

    @Test
    public void standardEditionRefusesFeaturesAndRunsOneRequestAtATime() throws Exception {
        final FeatureRouter router = FeatureRouter.getInstance();
        assertEquals("Standard", router.getServerEdition().getEditionName());
        try {
            router.allowFeature(EFRConstants.html5_client_charts, null);
            fail();
        } catch (FeatureNotAvailableException e) {
        }

        // 0 is a code the standard edition does not refuse: it takes the edition's one permit
        final CountDownLatch taken = new CountDownLatch(1);
        final CountDownLatch end = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        new Thread() {
            public void run() {
                // The first thread takes the permit and keeps it until the test counts down end.
                router.allowFeature(0, null);
                taken.countDown();
                try {
                    end.await();
                } catch (InterruptedException e) {
                }
                // Ends the request, releasing the permit the second thread is waiting on.
                router.onRequestEnd(null);
            }
        }.start();
        // Waiting here ensures the first thread holds the permit before the second thread starts,
        // so the second one is the thread that must block.
        assertTrue(taken.await(5, TimeUnit.SECONDS));
        new Thread() {
            public void run() {
                router.allowFeature(0, null);
                second.countDown();
                router.onRequestEnd(null);
            }
        }.start();
        // Still blocked after 300 ms means the second thread is waiting for the permit.
        assertFalse(second.await(300, TimeUnit.MILLISECONDS));
        end.countDown();
        // Once the first thread ends its request, the second gets the permit well within 5
        // seconds.
        assertTrue(second.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void standardMonitoringRefusesControlAndReadsZeroMemory() throws Exception {
        MonitoringServiceImpl monitoring = (MonitoringServiceImpl) ServiceFactory.getMonitoringService();
        try {
            monitoring.setMonitorSettings(new HashMap());
            fail();
        } catch (FeatureNotAvailableException e) {
            // The refusal names the monitoring feature code, so the caller can tell which feature
            // was refused.
            assertEquals(EFRConstants.server_monitoring_and_api.intValue(), e.featureCode);
        }
        try {
            monitoring.startMonitoringServer();
            fail();
        } catch (FeatureNotAvailableException e) {
        }
        // Memory statistics read as zero instead of being refused.
        assertEquals(0L, monitoring.getJVMMemoryStats().get("USEDMEMORY"));
        assertEquals(0L, monitoring.getJVMMemoryStats().get("FREEMEMORY"));
    }
}
