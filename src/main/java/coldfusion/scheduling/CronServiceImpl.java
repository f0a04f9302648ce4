package coldfusion.scheduling;

import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleJobFactory;

/**
 * The scheduled-task service. Each task (a ScheduleTagData) is a durable CronTask job of a Quartz
 * scheduler kept in memory, with its trigger unless it is chained; the task sits under METADATA
 * in the data maps of both, where CronListener and CronTask read it. The config file holds a
 * ConfigMap of the tasks' entries by job key, from which the tasks are rebuilt at start. The
 * service observes PasswordUtils: the tasks' passwords are kept encrypted with its seed, and are
 * encrypted again when the seed changes.
 */
public class CronServiceImpl extends ServiceBase implements CronService, Observer {

    /**
     * The data source a job store in a database would take its connections from, through
     * ConnectionProviderImpl. None is set: the scheduler keeps its jobs in memory.
     */
    public static String dsname;

    private static Scheduler scheduler;

    private final File configFile;
    private final Map<String, ScheduleTagData> tasks = new LinkedHashMap<String, ScheduleTagData>();
    private String seed;

    public CronServiceImpl(File configFile) {
        this.configFile = configFile;
    }

    /**
     * The scheduler of the started service. There is one, in memory, clustered tasks or not.
     */
    public static Scheduler getSchedulerInstance(boolean clustered) throws SchedulerException {
        return scheduler;
    }

    /**
     * The seed the tasks' passwords are encrypted with.
     */
    public String getSeed() {
        return seed;
    }

    public synchronized void start() throws ServiceException {
        Properties settings = new Properties();
        settings.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "CronService");
        settings.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
        settings.setProperty(StdSchedulerFactory.PROP_SCHED_JOB_FACTORY_CLASS, SimpleJobFactory.class.getName());
        settings.setProperty("org.quartz.threadPool.threadCount", "5");
        try {
            scheduler = new StdSchedulerFactory(settings).getScheduler();
            CronListener listener = new CronListener("cron");
            scheduler.getListenerManager().addJobListener(listener);
            scheduler.getListenerManager().addTriggerListener(listener);
            PasswordUtils.getInstance().addObserver(this);
            for (Object entries : ((Map) deserialize(configFile)).values()) {
                ScheduleTagData task = new ScheduleTagData((Map) entries, false, seed);
                task.setEncrypted(true);
                schedule(task);
                if (ScheduleTagData.PAUSED.equals(task.getStatus()))
                    scheduler.pauseJob(task.getJobdetail().getKey());
            }
            scheduler.start();
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
    }

    public synchronized void stop() throws ServiceException {
        PasswordUtils.getInstance().deleteObserver(this);
        listTasks();
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Builds the task's job and trigger (ScheduleTagData.init), encrypts its password unless it
     * is, and schedules it in place of the task of the same key.
     */
    public synchronized void updateTask(ScheduleTagData task) throws ServiceException {
        task.init();
        if (!task.isEncrypted()) {
            task.setPassword(PasswordUtils.encryptPassword(task.getPassword(), seed));
            task.setEncrypted(true);
        }
        try {
            schedule(task);
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
        save();
    }

    public synchronized void runTask(String task, String group, String mode) throws ServiceException {
        act("run", task(task, group, mode));
    }

    public synchronized void pauseTask(String task, String group, String mode) throws ServiceException {
        act("pause", task(task, group, mode));
    }

    public synchronized void resumeTask(String task, String group, String mode) throws ServiceException {
        act("resume", task(task, group, mode));
    }

    public synchronized void deleteTask(String task, String group, String mode) throws ServiceException {
        act("delete", task(task, group, mode));
    }

    /**
     * The tasks, their next fire time brought up to date. A task that has a schedule but no
     * trigger left is Expired, which is stored, and gets no trigger again at start.
     */
    public synchronized List listTasks() throws ServiceException {
        boolean expired = false;
        try {
            for (ScheduleTagData task : tasks.values()) {
                List<? extends Trigger> triggers = scheduler.getTriggersOfJob(task.getJobdetail().getKey());
                for (Trigger trigger : triggers)
                    task.setNextfire(trigger.getNextFireTime());
                if (triggers.isEmpty() && !task.isChained() && !ScheduleTagData.FINISHED.equals(task.getStatus())) {
                    task.setStatus(ScheduleTagData.FINISHED);
                    expired = true;
                }
            }
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
        if (expired)
            save();
        return new ArrayList(tasks.values());
    }

    /**
     * Takes the seed of PasswordUtils; when it replaces another, the tasks' passwords are
     * encrypted again with it and stored.
     */
    public synchronized void update(Observable o, Object newSeed) {
        String oldSeed = seed;
        seed = (String) newSeed;
        if (oldSeed == null)
            return;
        for (ScheduleTagData task : tasks.values())
            task.setPassword(PasswordUtils.reEncryptWithNewSeed(task.getPassword(), oldSeed, seed));
        try {
            save();
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    /**
     * The task of the name and group, of the server or, in mode "application", of the current
     * request's application; ServiceException when there is none.
     */
    private ScheduleTagData task(String task, String group, String mode) throws ServiceException {
        String name = CronUtil.getApplicationName();
        if (name == null || "server".equalsIgnoreCase(mode))
            name = CronUtil.getServerName();
        String key = new JobKey(CronUtil.getJobname(task), CronUtil.getFullGroupName(group, name)).toString();
        ScheduleTagData data = tasks.get(key);
        if (data == null)
            throw new ServiceException(RB.getString(this, "CronServiceImpl.NoSuchTask", key));
        return data;
    }

    /**
     * Runs an action of the schedule tag on the task's job and stores the tasks, unless the action
     * is "run".
     */
    private void act(String action, ScheduleTagData task) throws ServiceException {
        JobKey key = task.getJobdetail().getKey();
        try {
            if ("run".equals(action)) {
                scheduler.triggerJob(key);
                return;
            } else if ("pause".equals(action)) {
                scheduler.pauseJob(key);
                task.setStatus(ScheduleTagData.PAUSED);
            } else if ("resume".equals(action)) {
                scheduler.resumeJob(key);
                task.setStatus(ScheduleTagData.RESUMED);
            } else {
                scheduler.deleteJob(key);
                tasks.values().remove(task);
            }
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
        save();
    }

    private void schedule(ScheduleTagData task) throws SchedulerException {
        JobDetail job = task.getJobdetail();
        job.getJobDataMap().put(CronConstants.METADATA, task);
        scheduler.deleteJob(job.getKey());
        scheduler.addJob(job, false);
        if (!task.isChained() && !ScheduleTagData.FINISHED.equals(task.getStatus())) {
            task.getTrigger().getJobDataMap().put(CronConstants.METADATA, task);
            scheduler.scheduleJob(task.getTrigger());
        }
        tasks.put(job.getKey().toString(), task);
    }

    private void save() throws ServiceException {
        ConfigMap stored = new ConfigMap();
        for (Map.Entry<String, ScheduleTagData> e : tasks.entrySet()) {
            ConfigMap entries = new ConfigMap();
            synchronized (e.getValue()) {
                entries.putAll(e.getValue());
            }
            stored.put(e.getKey(), entries);
        }
        serialize(stored, configFile);
    }
}
