/*
 * Serves as both the Quartz job listener and the trigger listener for scheduled tasks, forwarding
 * start and misfire events to the task's event handler component. Task details come from the
 * ScheduleTagData stored under the metadata key. They are packed into a Struct, which is passed as
 * the single argument of the handler method called through a CFCProxy. Only vetoJobExecution and
 * triggerMisfired act; the other callbacks do nothing.
 */
package coldfusion.scheduling;

import coldfusion.cfc.CFCProxy;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

public class CronListener implements JobListener,TriggerListener {
    private String name = "";
    private CFCProxy proxy;

    public CronListener(String name) {
        this.name = name;
    }

    /**
     * Quartz identifies listeners by this name; a listener built with "nightly" is named
     * "nightly_listener".
     */
    public String getName() {
        return name + "_listener";
    }

    public void jobExecutionVetoed(JobExecutionContext context) {}
    public void jobToBeExecuted(JobExecutionContext ctx) {}
    public void triggerComplete(Trigger trigger, JobExecutionContext context,
                                int triggerInstCode){}
    public void triggerFired(Trigger trigger, JobExecutionContext context){}

    public void triggerMisfired(Trigger trig) {
        ScheduleTagData metadata = (ScheduleTagData) trig.getJobDataMap()
                                   .get(CronConstants.METADATA);
        // A trigger without task metadata is ignored, so nothing is logged and no handler is
        // called.
        if (null == metadata) {
            return;
        }
        CFLogs.SCHEDULER_LOG.info("Task " + metadata.getGroup() + "." +
                                  metadata.getTask() + " misfired.");
        String cfclistener = metadata.getEventhandler();
        Struct struct = new Struct();
        struct.put(CronConstants.TASK, metadata.getTask());
        struct.put(CronConstants.GROUP, metadata.getGroup());
        struct.put(CronConstants.MODE, metadata.getMode());
        // Quartz returns null here if the trigger has never fired.
        struct.put("lastfiretime", trig.getPreviousFireTime());
        String misfire =  metadata.getMisfire();
        if (CronConstants.INVOKEHANDLER.equalsIgnoreCase(misfire)) {
            invokeMethod(cfclistener, struct, CronConstants.TASKMISFIRE_METHOD);
        }

    }

    /**
     * Returning true vetoes the run. With no handler, a failing call or a null result, the job
     * runs; a result that casts to false, such as Boolean.FALSE, vetoes it.
     */
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext ctx) {
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap()
                                   .get(CronConstants.METADATA);
        String cfclistener = metadata.getEventhandler();
        Struct struct = getInitialStruct(ctx);
        Object o = invokeMethod(cfclistener, struct, CronConstants.TASKSTART_METHOD);
        if (null == o) {
            return false;
        }
        // veto when the start handler returns false
        boolean result = Cast._boolean(null == o ? Boolean.valueOf(false) : o);
        // Inverts the handler's answer, because true from the handler means the job should run and
        // no veto is wanted.
        return result ? false : true;
    }

    Struct getInitialStruct(JobExecutionContext ctx){
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap()
                 .get(CronConstants.METADATA);
        Struct struct = new Struct();
        struct.put(CronConstants.TASK, metadata.getTask());
        struct.put(CronConstants.GROUP, metadata.getGroupName());
        struct.put(CronConstants.MODE, metadata.getMode());
        return struct;
    }


    /**
     * Returns the handler method's result, or null when CronUtil.stringNullCheck flags the path,
     * the proxy cannot be built, or the call throws; errors from building or calling the proxy are
     * logged, not thrown.
     */
    Object invokeMethod(String cfclistener, Struct struct,
                                String methodName) {
        if (CronUtil.stringNullCheck(cfclistener))
            return null;

        Object result = null;

        try {
          CFCProxy proxy = getCFCProxy(cfclistener);
          if (null != proxy){
            proxy.setSchedulerEvent(true);
            result = proxy.invoke(methodName, new Object[]{struct});
          }
        }catch(Throwable thr){
          CFLogs.SCHEDULER_LOG.error(thr);
        }
        return result;
    }

    private CFCProxy getCFCProxy(String path) {
        try {
            // A new proxy is built on each call and also stored in the field.
            proxy = new CFCProxy(path, false);
        }catch (Throwable t) {
            CFLogs.SCHEDULER_LOG.error(t);
        }
        return proxy;
    }

	public void jobWasExecuted(JobExecutionContext context,
			JobExecutionException exception) {
	}

	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			Trigger.CompletedExecutionInstruction instruction) {
	}

}
