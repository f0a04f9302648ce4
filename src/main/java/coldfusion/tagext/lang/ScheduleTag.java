package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * The schedule tag, which hands its actions on tasks to the scheduled-task service (see
 * coldfusion.server.CronService). Only the error of its event handler check is here.
 */
public class ScheduleTag {

    /**
     * An event handler component that does not implement the scheduler's event handler
     * interface.
     */
    public static class SchedulingEventhandlerException extends ApplicationException {
        public String eventhandler;

        public SchedulingEventhandlerException(String eventhandler) {
            this.eventhandler = eventhandler;
        }
    }
}
