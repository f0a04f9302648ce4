/*
 * Exercises the scheduler service end to end. Class setup starts a JDK HTTP server on a free local
 * port, which records every request by path and answers with one relative link. It also hooks an
 * appender onto the scheduler logger and only then starts the test server. Each test builds tasks
 * with task(), registers them through service(), and polls the shared requests map or log list
 * with waitFor until the expected runs show up. Every test uses distinct task names, so per-path
 * request counts in the shared static map stay separate. Some tests restart the server to check
 * what is reloaded from storage.
 */
package coldfusion.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.server.CronService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import tasks.Handler;

public class CronServiceTest {

    private static TestServer server;
    /**
     * Bound to port 0 in start(), so the real port is read back through getAddress() wherever a
     * task URL or expected link is built.
     */
    private static HttpServer http;
    /** the requests by path: query, user agent and authorization */
    private static final Map<String, List<String>> requests = new ConcurrentHashMap<String, List<String>>();
    /**
     * Rendered messages of the scheduler logger, filled by the appender added in start() and
     * searched by the misfire test.
     */
    private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Dropping the leading slash makes the key equal the task name, since task()
                // requests "/name"; for example "/t1" is stored under "t1".
                String path = exchange.getRequestURI().getPath().substring(1);
                // putIfAbsent on the concurrent map makes two first requests to the same path
                // share one list instead of one overwriting the other.
                requests.putIfAbsent(path, Collections.synchronizedList(new ArrayList<String>()));
                // Each entry is "query|user agent|authorization"; a missing header is concatenated
                // as the text "null".
                requests.get(path).add(exchange.getRequestURI().getQuery() + "|" + exchange.getRequestHeaders().getFirst("User-Agent") + "|"
                        + exchange.getRequestHeaders().getFirst("Authorization"));
                // A root-relative href lets the resolveUrl test check that the saved page gets an
                // absolute link.
                byte[] body = "<a href=\"/x.cfm\">hello</a>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        // Added before the server starts, so messages logged while tasks load are captured too.
        Logger.getLogger("scheduler").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                log.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        server = TestServer.started();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        http.stop(0);
    }

    @Test
    public void intervalTaskRequestsItsUrlWithItsUserAndWritesTheBody() throws Exception {
        // Interval "1" with a start one second ahead makes the task repeat every second.
        ScheduleTagData task = task("t1", "1", at(1));
        task.setUsername("bob");
        task.setPassword("s3cret");
        task.setReqtimeout("30");
        task.setPublish(true);
        task.setResolveUrl(true);
        task.setPath(server.getWebapp().resolve("out").toString());
        task.setFile("t1.html");
        service().updateTask(task);
        // The stored task configuration must not hold the password in clear text.
        assertFalse(new String(Files.readAllBytes(config()), "UTF-8").contains("s3cret"));

        // Waiting for two requests proves the task repeats rather than running once.
        waitFor(runs("t1", 2));
        // The group is given as "g" although the task was created in "G", so this call relies on
        // group lookup ignoring case.
        service().deleteTask("t1", "g", "server");
        // RequestTimeout=30 is appended to the task's own query, the user agent is CFSCHEDULE, and
        // the Authorization header carries Basic credentials built from the task's username and
        // password.
        assertEquals("x=1&RequestTimeout=30|CFSCHEDULE|Basic Ym9iOnMzY3JldA==", requests.get("t1").get(0));
        String page = new String(Files.readAllBytes(server.getWebapp().resolve("out/t1.html")), "UTF-8");
        // With resolveUrl on, the relative "/x.cfm" is rewritten against the task URL's host and
        // port before the page is published to out/t1.html.
        assertEquals("<a href=\"http://127.0.0.1:" + http.getAddress().getPort() + "/x.cfm\">hello</a>", page);
    }

    @Test
    public void runNowRunsOnceAndTheChainedTaskFollows() throws Exception {
        // Neither interval nor start is given, so per task() this task only runs when chained or
        // run explicitly.
        service().updateTask(task("second", null, null));
        ScheduleTagData first = task("first", null, null);
        first.setChainedtasks("second");
        service().updateTask(first);
        // runTask fires once immediately; "second" only runs because "first" names it in its
        // chained tasks.
        service().runTask("first", "G", "server");
        waitFor(runs("second", 1));
        // The pause gives any duplicate run time to arrive before the counts are checked as
        // exactly one.
        Thread.sleep(300);
        assertEquals(1, requests.get("first").size());
        assertEquals(1, requests.get("second").size());
    }

    @Test
    public void pauseStopsResumeRestartsDeleteRemovesAndListShowsStatusAndNextFire() throws Exception {
        service().updateTask(task("t3", "1", at(1)));
        waitFor(runs("t3", 1));
        service().pauseTask("t3", "G", "server");
        assertEquals(ScheduleTagData.PAUSED, listed("t3").getStatus());
        // Lets a run that was already under way land before the baseline count is taken.
        Thread.sleep(300);
        int paused = requests.get("t3").size();
        // 1.5 seconds exceeds the 1-second interval, so a task that was still scheduled would have
        // added at least one request.
        Thread.sleep(1500);
        assertEquals(paused, requests.get("t3").size());

        service().resumeTask("t3", "G", "server");
        waitFor(runs("t3", paused + 1));
        ScheduleTagData resumed = listed("t3");
        assertEquals(ScheduleTagData.RESUMED, resumed.getStatus());
        // The next fire time must not lie more than a second in the past after resuming.
        assertTrue(resumed.getNextfire().getTime() > System.currentTimeMillis() - 1000);

        service().deleteTask("t3", "G", "server");
        assertEquals(null, listed("t3"));
        try {
            // A deleted task can no longer be run; the service signals this with ServiceException.
            service().runTask("t3", "G", "server");
            fail();
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void weeklyTaskStartingOnASundayFiresThatSunday() throws Exception {
        Calendar sunday = Calendar.getInstance();
        // Starting from tomorrow means the loop finds the first Sunday strictly after today, even
        // when today is Sunday.
        sunday.add(Calendar.DATE, 1);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            sunday.add(Calendar.DATE, 1);
        sunday.set(Calendar.HOUR_OF_DAY, 10);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        service().updateTask(task("t4", "weekly", sunday.getTime()));
        // The first fire is the start Sunday itself, not one week later.
        assertEquals(sunday.getTime(), listed("t4").getNextfire());
    }

    @Test
    public void theStandardEditionRefusesExclusionDates() throws Exception {
        ScheduleTagData task = task("t5", "daily", at(60));
        // An exclusion range on a daily task is a feature this edition refuses; the update must
        // throw and store nothing.
        task.setExclude("1/2/2030 to 1/4/2030");
        try {
            service().updateTask(task);
            fail();
        } catch (FeatureNotAvailableException expected) {
        }
        assertEquals(null, listed("t5"));
    }

    @Test
    public void missedOneTimeTaskIsLoggedAndNotRunUnlessItFiresNow() throws Exception {
        // A one-time task two minutes in the past with the default misfire setting is only logged,
        // never requested.
        service().updateTask(task("late", "once", at(-120)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The misfire message names the task as group.name, here "G.late".
                return log.contains("Task G.late misfired.");
            }
        });
        ScheduleTagData now = task("latenow", "once", at(-120));
        // fire_now makes the same missed start run at once.
        now.setMisfire("fire_now");
        service().updateTask(now);
        waitFor(runs("latenow", 1));
        // By the time latenow has run, late has had as long to fire, so no request for it may
        // exist.
        assertEquals(null, requests.get("late"));
    }

    @Test
    public void storedTasksComeBackAfterARestart() throws Exception {
        Calendar start = Calendar.getInstance();
        // Three days ahead keeps the task from firing during the test, so the next fire time is
        // stable across the restart.
        start.add(Calendar.DATE, 3);
        ScheduleTagData task = task("Weekly7", "weekly", start.getTime());
        task.setMisfire("fire_now");
        task.setProxyserver("127.0.0.1");
        task.setProxyport("3128");
        task.setProxyuser("pu");
        task.setProxypassword("pp");
        service().updateTask(task);
        Date next = listed("Weekly7").getNextfire();

        server.restart();
        ScheduleTagData back = listed("Weekly7");
        assertEquals("Weekly7", back.getTask());
        assertEquals(next, back.getNextfire());
        assertEquals(task.getTrigger().getMisfireInstruction(), back.getTrigger().getMisfireInstruction());
        // The misfire value set as "fire_now" comes back upper-cased.
        assertEquals("FIRE_NOW", back.getMisfire());
        assertEquals("127.0.0.1|3128|pu|pp", back.getProxyserver() + "|" + back.getProxyport() + "|" + back.getProxyuser() + "|"
                + back.getProxypassword());
        // Name and group are given in lower case here, so this call relies on task lookup ignoring
        // case for both.
        service().pauseTask("weekly7", "g", "server");
    }

    @Test
    public void aFinishedOneTimeTaskStaysExpiredAfterARestart() throws Exception {
        // A past one-time start with fire_now runs immediately and then reaches FINISHED.
        ScheduleTagData once = task("done", "once", at(-120));
        once.setMisfire("fire_now");
        service().updateTask(once);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ScheduleTagData.FINISHED.equals(listed("done").getStatus());
            }
        });
        server.restart();
        assertEquals(ScheduleTagData.FINISHED, listed("done").getStatus());
        // The restart must neither revive nor re-run the finished task, so exactly one request
        // exists.
        assertEquals(1, requests.get("done").size());
    }

    @Test
    public void seedEncryptsPasswordsAndANewSeedKeepsStoredTasksWorking() throws Exception {
        PasswordUtils passwords = PasswordUtils.getInstance();
        String seed = ((CronServiceImpl) service()).getSeed();
        // Round trip with the service's current seed: the ciphertext differs from the input and
        // decrypts back.
        String encrypted = PasswordUtils.encryptPassword("pw", seed);
        assertFalse(encrypted.equals("pw"));
        assertEquals("pw", PasswordUtils.decryptPassword(encrypted, seed));

        ScheduleTagData task = task("t8", null, null);
        task.setUsername("ann");
        task.setPassword("old-pw");
        service().updateTask(task);
        // Replacing the seed writes it to seed.properties; passwords of tasks stored under the old
        // seed must still work afterwards.
        passwords.setSeed("a new passphrase");
        Path file = server.getWebapp().resolve("WEB-INF/server/lib/seed.properties");
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            stored.load(in);
        }
        // The file holds the service's new seed, which differs from the old one read above.
        assertEquals(((CronServiceImpl) service()).getSeed(), stored.getProperty("seed"));
        assertFalse(seed.equals(stored.getProperty("seed")));
        // The seed file must be readable and writable by its owner only; this check needs a POSIX
        // file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        service().runTask("t8", "G", "server");
        waitFor(runs("t8", 1));
        // The run still sends Basic credentials for ann and the old password, so stored task
        // passwords survived the seed change.
        assertTrue(requests.get("t8").get(0).endsWith("|Basic YW5uOm9sZC1wdw=="));

        try {
            // Adding another observer to PasswordUtils must fail with SeedException.
            passwords.addObserver(new Observer() {
                public void update(Observable o, Object arg) {
                }
            });
            fail();
        } catch (PasswordUtils.SeedException expected) {
        }
    }

    @Test
    public void handlerStartReturningFalseVetoesTheRun() throws Exception {
        new TestRequest();
        Files.createDirectories(server.getWebapp().resolve("tasks"));
        // An empty Handler.cfc gives the task's event handler a component file; the test reads
        // tasks.Handler.started to see that the handler's start was called.
        Files.write(server.getWebapp().resolve("tasks/Handler.cfc"), new byte[0]);
        ScheduleTagData task = task("t9", null, null);
        task.setEventhandler("tasks.Handler");
        service().updateTask(task);
        service().runTask("t9", "G", "server");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Handler.started.contains("t9");
            }
        });
        // Gives a request that slipped past the veto time to arrive before checking that none did.
        Thread.sleep(300);
        assertEquals(null, requests.get("t9"));
    }

    private static CronService service() {
        return ServiceFactory.getCronService();
    }

    private static Path config() {
        return server.getWebapp().resolve("WEB-INF/server/cron.xml");
    }

    /** A task of group G on the server, requesting /name?x=1; no start makes it chained. */
    private static ScheduleTagData task(String name, String interval, Date start) {
        ScheduleTagData task = new ScheduleTagData();
        task.setTask(name);
        task.setGroup("G");
        task.setMode("server");
        // The URL path is the task name, which makes it the key in the requests map.
        task.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/" + name + "?x=1");
        task.setInterval(interval);
        task.setStartdate(start);
        // The same Date supplies both start date and start time; null leaves both unset.
        task.setStarttime(start);
        task.setPublish(false);
        task.setResolveUrl(false);
        return task;
    }

    private static Date at(int seconds) {
        // 1000L keeps the product in long arithmetic, so large offsets do not overflow int.
        return new Date(System.currentTimeMillis() + seconds * 1000L);
    }

    private static ScheduleTagData listed(String name) throws ServiceException {
        // Linear scan with case-sensitive equals; null means no listed task has that exact name.
        for (Object task : service().listTasks()) {
            if (((ScheduleTagData) task).getTask().equals(name))
                return (ScheduleTagData) task;
        }
        return null;
    }

    private static Callable<Boolean> runs(final String path, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once at least count requests, not exactly count, have arrived for the path.
                return requests.containsKey(path) && requests.get(path).size() >= count;
            }
        };
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 10 seconds and then fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
