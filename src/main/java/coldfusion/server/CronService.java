package coldfusion.server;

import coldfusion.scheduling.ScheduleTagData;

import java.util.List;

/**
 * The scheduled-task service: the schedule tag's actions on the tasks it keeps. A task is named by
 * its name, its group and its mode: "server", or "application" for a task of the current
 * request's application.
 */
public interface CronService extends Service {

    /**
     * Adds the task, replacing the one of the same name and group, and stores it.
     */
    public void updateTask(ScheduleTagData task) throws ServiceException;

    /** Runs the task now, once. */
    public void runTask(String task, String group, String mode) throws ServiceException;

    public void pauseTask(String task, String group, String mode) throws ServiceException;

    public void resumeTask(String task, String group, String mode) throws ServiceException;

    public void deleteTask(String task, String group, String mode) throws ServiceException;

    /**
     * The tasks, each with its status and next fire time.
     */
    public List listTasks() throws ServiceException;
}
