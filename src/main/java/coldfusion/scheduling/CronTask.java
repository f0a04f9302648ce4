package coldfusion.scheduling;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.tagext.net.HttpTag;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

/**
 * The Quartz job of a scheduled task, the ScheduleTagData under METADATA in its data map. It
 * requests the task's URL (ScheduleTagData.getHttpTag), writing the body to path/file when publish
 * is on, or calls the event handler's execute when the task has no URL; then it calls the
 * handler's ontaskend and runs the tasks named in oncomplete, of the same group. A failure is
 * logged and handled as onexception says: refire (up to retrycount times more), pause, or
 * invokehandler (the handler's onerror).
 */
public class CronTask implements Job {

    public void execute(JobExecutionContext context) throws JobExecutionException {
        ScheduleTagData task = (ScheduleTagData) context.getMergedJobDataMap().get(CronConstants.METADATA);
        CronListener handler = new CronListener("task");
        String eventhandler = task.getEventhandler();
        JobKey key = context.getJobDetail().getKey();
        try {
            HttpTag http = task.getHttpTag();
            if (http == null) {
                handler.invokeMethod(eventhandler, handler.getInitialStruct(context), CronConstants.TASKEXECUTE_METHOD);
            } else {
                if (task.isPublish()) {
                    http.setPath(task.getPath());
                    http.setFile(task.getFile());
                }
                http.execute();
            }
            synchronized (task) {
                task.setLastfire(context.getFireTime());
                task.setNextfire(context.getNextFireTime());
            }
            handler.invokeMethod(eventhandler, handler.getInitialStruct(context), CronConstants.TASKEND_METHOD);
            if (!CronUtil.stringNullCheck(task.getChainedtasks())) {
                for (String chained : task.getChainedtasks().split(","))
                    context.getScheduler().triggerJob(new JobKey(CronUtil.getJobname(chained.trim()), key.getGroup()));
            }
        } catch (Exception e) {
            CFLogs.SCHEDULER_LOG.error("Task " + key + " failed.", e);
            String onexception = task.getOnexception();
            if (CronConstants.RE_FIRE.equalsIgnoreCase(onexception) && context.getRefireCount() < Cast._int(task.getRetrycount())) {
                throw new JobExecutionException(e, true);
            } else if (CronConstants.PAUSE.equalsIgnoreCase(onexception)) {
                try {
                    context.getScheduler().pauseJob(key);
                } catch (Exception pe) {
                    CFLogs.SCHEDULER_LOG.error(pe);
                }
                task.setStatus(ScheduleTagData.PAUSED);
            } else if (CronConstants.INVOKEHANDLER.equalsIgnoreCase(onexception)) {
                handler.invokeMethod(eventhandler, handler.getInitialStruct(context), CronConstants.TASKERROR_METHOD);
            }
        }
    }
}
