package coldfusion.scheduling;

import coldfusion.filter.FusionContext;

import java.util.Calendar;
import java.util.Date;

/**
 * Names of the scheduler's jobs, triggers and groups. A task's job is named "JOB_" and its
 * trigger "TRIGGER_" followed by the task's name in upper case; its group is the name of its
 * application, or of the server, the delimiter and its own group, in upper case.
 */
public final class CronUtil {

    private CronUtil() {
    }

    /**
     * The name that takes an application's place for the tasks of the server.
     */
    public static String getServerName() {
        return "SERVER";
    }

    /**
     * The application of the current request; null outside one.
     */
    public static String getApplicationName() {
        FusionContext context = FusionContext.getCurrent();
        return context == null ? null : context.getApplicationName();
    }

    /**
     * True for null and blank text.
     */
    public static boolean stringNullCheck(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String getTasknameDelimiter() {
        return ".";
    }

    public static String getJobname(String task) {
        return "JOB_" + task.toUpperCase();
    }

    public static String getTriggername(String task) {
        return "TRIGGER_" + task.toUpperCase();
    }

    /**
     * @param group the task's group; blank is "DEFAULT"
     * @param name the application's or the server's name
     */
    public static String getFullGroupName(String group, String name) {
        return (name + getTasknameDelimiter() + (stringNullCheck(group) ? "DEFAULT" : group)).toUpperCase();
    }

    /**
     * The day of date at the time of day of time (the whole date when time is null); null when
     * date is null.
     */
    public static Date getMergedTime(Date date, Date time) {
        if (date == null)
            return null;
        Calendar merged = Calendar.getInstance();
        merged.setTime(date);
        if (time != null) {
            Calendar t = Calendar.getInstance();
            t.setTime(time);
            merged.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
            merged.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            merged.set(Calendar.SECOND, t.get(Calendar.SECOND));
            merged.set(Calendar.MILLISECOND, 0);
        }
        return merged.getTime();
    }
}
