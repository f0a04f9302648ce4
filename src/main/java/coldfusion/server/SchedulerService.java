package coldfusion.server;

/**
 * Runs server tasks at a given time, and others when the server stops.
 */
public interface SchedulerService extends Service {

    /**
     * Runs the task once at the given time, in milliseconds since the epoch.
     */
    public void schedule(Runnable task, long time);

    /**
     * Runs the task when the server stops.
     */
    public void scheduleForShutDown(Runnable task);
}
