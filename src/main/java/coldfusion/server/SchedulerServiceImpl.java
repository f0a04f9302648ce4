/*
 * Runs one-shot tasks at a set time on a single daemon thread, and keeps a list of tasks to run
 * when the service stops. start must run before schedule or stop, since both use the executor that
 * start creates. stop cancels what is still pending, then runs the shutdown tasks on the calling
 * thread. Every method synchronizes on the instance, which guards the executor field and the list.
 */
package coldfusion.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * SchedulerService over one daemon thread. A task that throws is logged and does not stop the
 * others.
 */
public class SchedulerServiceImpl extends ServiceBase implements SchedulerService {

    private ScheduledExecutorService executor;
    private final List<Runnable> shutdownTasks = new ArrayList<Runnable>();

    public synchronized void start() throws ServiceException {
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "scheduler");
                // A daemon thread does not keep the JVM running once other threads end.
                t.setDaemon(true);
                return t;
            }
        });
    }

    public synchronized void schedule(final Runnable task, long time) {
        // The delay is the target time minus now, floored at zero: a time 500 ms ahead waits 500
        // ms, and a time already past runs at once.
        executor.schedule(new Runnable() {
            public void run() {
                // The stack trace is printed here because the future that executor.schedule
                // returns is discarded, so nothing else would see the failure.
                try {
                    task.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    public synchronized void scheduleForShutDown(Runnable task) {
        shutdownTasks.add(task);
    }

    /**
     * Cancels the scheduled tasks, then runs the shutdown tasks in the order they were given.
     */
    public synchronized void stop() throws ServiceException {
        // shutdownNow drops the tasks not yet started and interrupts one that is running.
        executor.shutdownNow();
        for (Runnable task : shutdownTasks) {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Clearing the list keeps a second stop from running the same tasks again.
        shutdownTasks.clear();
    }
}
