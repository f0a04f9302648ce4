/*
 * Holds one scheduled task's settings as typed fields and mirrors most of them into ConfigMap
 * entries, so the task can be stored as a map and rebuilt from one. setAttributes copies a stored
 * map into both views and then calls setup, which parses the date and time strings into Date
 * fields. The map constructor, and init() after the setters, then build a durable Quartz JobDetail
 * running CronTask and a Trigger built by a cron, one-shot or daily-interval builder, with
 * priority and excluded dates applied. Dates must be parsed before createTrigger runs, because the
 * trigger choice and start and end instants are read from those fields. getHttpTag turns the URL,
 * timeout, credentials and proxy fields into the HttpTag that makes the task's request.
 */
package coldfusion.scheduling;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.ScheduleTag;
import coldfusion.tagext.net.HttpTag;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.DateUtils;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.calendar.AnnualCalendar;

/**
 * Holds one scheduled task's settings twice: as typed fields and, through the setters, as
 * ConfigMap entries. Some entries use different keys, such as "oncomplete" for chainedtasks and
 * "http_port" for port.
 */
public class ScheduleTagData extends ConfigMap {

	private static final long serialVersionUID = 1L;

	private String onexception;

	private String chainedtasks;

	private String eventhandler;

	private String eventhandlerrp;

	private String port;

	private String username;

	private String password;

	private String proxyport;

	private String proxyuser;

	private String proxypassword;

	private String proxyserver;

	private String reqtimeout;

	private boolean resolveUrl;

	private String seed;

	private String file;

	private String path;

	private String task;
	
	public JobDetail getJobdetail() {
		return jobdetail;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	/**
	 * Default group name; createTrigger and getGroupName also fall back to "DEFAULT" when the
	 * group is blank or null.
	 */
	private String group = "DEFAULT";
	
	/**
	 * Either a String, holding a comma list of dates or one "start to end" range, or an Array of
	 * date strings or Date objects; excludeDates turns it into excluded days.
	 */
	private Object exclude; 
	
	/**
	 * Kept as a string, like repeat, priority and interval, because it round-trips through the
	 * ConfigMap in that form.
	 */
	private String retrycount = "3";
	
	protected boolean _logFlag = false;
	
	/**
	 * Both stay null until createJob and createTrigger run; trigger also stays null when
	 * createTrigger marks the task chained and returns early.
	 */
	private JobDetail jobdetail;
	
	private Trigger trigger;
	
	private Date starttime;
	
	private Date endtime = null;
	
	/**
	 * "-1" is read by the daily builder as no per-day count limit and by the simple builder as
	 * repeat without end; the value must parse as an int.
	 */
	private String repeat = "-1";
	
	/**
	 * Either a keyword ("once", "daily", "weekly", "monthly") that handleInterval rewrites, or a
	 * number of seconds between firings.
	 */
	private String interval;
	
	/**
	 * A non-blank Quartz cron expression makes createTrigger use the cron builder and ignore
	 * interval.
	 */
	private String crontime;
	
	/**
	 * The setters store it upper-cased, and the builders compare it to upper-case names; an empty
	 * value leaves each builder's default misfire handling.
	 */
	private String misfire = "";
	
	private String priority = "5";
	
	/**
	 * Used as the first part of the trigger and job group names, so tasks of different
	 * applications do not collide.
	 */
	private String appname = CronUtil.getServerName();
	
	private Date startdate;
	
	private Date enddate;
	
	/**
	 * Chooses which scheduler instance receives the excluded-dates calendar.
	 */
	private boolean clustered = false;
	
	private boolean chained = false;
	
	private boolean overwrite=true;

	private boolean publish;

	private String url;

	/**
	 * Case-insensitive lookup from a misfire name to the integer instruction read by
	 * getMisfireInst; only "FIRE_NOW" (1) and "invokehandler" (4) resolve to a value.
	 */
	public static final Map MISFIREMAP = new CaseInsensitiveHashtable(); 
	
	static{
		MISFIREMAP.put("FIRE_NOW", 1);
		MISFIREMAP.put("invokehandler", 4);
	}
	/**
	 * @return the starttime
	 */
	public Date getStarttime() {
		return starttime;
	}

	/**
	 * @param starttime the starttime to set
	 */
	public void setStarttime(Date starttime) {
        // The field always takes the value, but the "start_time" entry is only written for a
        // non-null date, so passing null leaves any earlier entry in place.
        this.starttime = starttime;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (starttime != null) {
        	// Formats as a 12-hour clock with a marker, so a time of 14:05:00 is stored as
        	// "2:05:00 PM"; setup can parse this text back.
        	formatter = new SimpleDateFormat("h:mm:ss a");
        	fout = formatter.format(starttime);
        	put("start_time", fout);
        }
	}

	/**
	 * @return the endtime
	 */
	public Date getEndtime() {
		return endtime;
	}

	/**
	 * @param endtime the endtime to set
	 */
	public void setEndtime(Date endtime) {
        this.endtime = endtime;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (endtime != null) {
        	formatter = new SimpleDateFormat("h:mm:ss a");
        	fout = formatter.format(endtime);
        	put("end_time", fout);
        }
	}

	/**
	 * @return the startdate
	 */
	public Date getStartdate() {
		return startdate;
	}

	/**
	 * @param startdate the startdate to set
	 */
	public void setStartdate(Date startdate) {
        this.startdate = startdate;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (startdate != null) {
        	// Month and day are not zero-padded, so the ninth day of the third month is written as
        	// 3/9 followed by the four-digit year.
        	formatter = new SimpleDateFormat("M/d/yyyy");
        	fout = formatter.format(startdate);
        	put("start_date", fout);
        }
	}

	/**
	 * @return the enddate
	 */
	public Date getEnddate() {
		return enddate;
	}

	/**
	 * @param enddate the enddate to set
	 */
	public void setEnddate(Date enddate) {
        this.enddate = enddate;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (enddate != null) {
        	formatter = new SimpleDateFormat("M/d/yyyy");
        	fout = formatter.format(enddate);
        	put("end_date", fout);
        }
	}

	/**
	 * Order matters: setAttributes ends in setup, which fills the Date fields that createTrigger
	 * reads, and createJob must exist before the trigger points at it by name.
	 */
	public ScheduleTagData(Map tmap, boolean logFlag, String seed) throws ServiceException{
        
		_logFlag = logFlag;
		this.seed = seed;
		setAttributes(tmap);

		// Create job
		createJob();
		createTrigger();
	}
		
	/**
	 * Leaves job and trigger null; callers set fields with the setters and then call init() to
	 * parse the dates and build both.
	 */
	public ScheduleTagData() {
	}
	
	/**
	 * Chooses one of three Quartz schedules from crontime, interval and the start fields, then
	 * applies priority and excluded dates; a task that cannot be scheduled on its own is marked
	 * chained and keeps a null trigger.
	 */
	private void createTrigger() throws ServiceException{		
		// With no start date, no start time and no cron expression there is nothing to time the
		// task from, so it gets no trigger.
		if(null==startdate&&null==starttime && CronUtil.stringNullCheck(crontime)) {
			setChained(true);
			return;
		}
		setChained(false);
		String groupname = CronUtil.stringNullCheck(group) ? "DEFAULT" : group;
		// The delimiter-joined name is upper-cased where it becomes the trigger and job group.
		String fullgrpname = appname + CronUtil.getTasknameDelimiter() + groupname;
		// Captured before handleInterval so that "once" still selects the one-shot branch after
		// handleInterval rewrites the interval field to "100".
		String inter = interval;

		// Only here, with no cron expression and a full start date and time, are keyword intervals
		// turned into cron text; "daily", "weekly" and "monthly" then take the cron branch below.
		if(CronUtil.stringNullCheck(crontime) && null != starttime && null != startdate) {
			handleInterval();
		}
		Date edate = null;
		if(null!=enddate) {
			// End date and end time are combined into one instant; without an end date the trigger
			// gets no end, since endAt receives null.
			edate = CronUtil.getMergedTime(enddate,endtime);
		}
		
		TriggerBuilder triggerbuilder = TriggerBuilder.newTrigger()
				.endAt(edate);
		
			// The merged start instant is computed twice; if either part yields null the trigger
			// starts now.
			if(null!=startdate && null!=CronUtil.getMergedTime(startdate,starttime)) {
				triggerbuilder.startAt(CronUtil.getMergedTime(startdate,starttime));
			} else {
				triggerbuilder.startAt(new Date());
			}
						
			if(!CronUtil.stringNullCheck(crontime) && crontime.length()>0) {
				createCronTriggerBuilder(triggerbuilder, fullgrpname);
			} else if(inter.equalsIgnoreCase("once")) {
				createNonDailyTriggerBuilder(triggerbuilder, fullgrpname, inter);
			} else {
				// A numeric interval needs a start time for the daily schedule's time of day;
				// without one the task is marked chained and no trigger is built.
				if(null == starttime) {
					setChained(true);
					return;
				}
				createDailyTriggerBuilder(triggerbuilder,fullgrpname);
			}
		setPriority(triggerbuilder);
		excludeDates(triggerbuilder);
		 		
		if(!CronUtil.stringNullCheck(misfire)) {
   		}
		// Whichever start was chosen is copied back into empty start fields, so the ConfigMap
		// shows the time the trigger actually starts.
		trigger = triggerbuilder.build();
		if(starttime==null) {
			setStarttime(trigger.getStartTime());
		}
		if(startdate==null) {
			setStartdate(trigger.getStartTime());
		}
	}

	/**
	 * An expression the builder cannot parse raises ParseException, which is logged and rethrown
	 * as ServiceException, so createTrigger stops before building.
	 */
	private void createCronTriggerBuilder(TriggerBuilder triggerbuilder, String fullgrpname)
			throws ServiceException {
		try {
			CronScheduleBuilder schedule = CronScheduleBuilder
					.cronSchedule(crontime);

			// Only FIRE_NOW fires a missed run at once; every other misfire value, including the
			// empty default, skips missed runs.
			if ("FIRE_NOW".equals(misfire)) {
				schedule.withMisfireHandlingInstructionFireAndProceed();
			}
			else
				schedule.withMisfireHandlingInstructionDoNothing();

			// Trigger and job share the same upper-cased group, and forJob ties this trigger to
			// the JobDetail that createJob names.
			triggerbuilder.withIdentity(CronUtil.getTriggername(task), fullgrpname.toUpperCase())
			.forJob(CronUtil.getJobname(task),fullgrpname.toUpperCase())
			.withSchedule(schedule);
		}

		catch (ParseException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Builds a simple schedule of interval seconds and repeat extra firings; both strings must
	 * parse as ints or Integer.valueOf throws NumberFormatException.
	 */
	private void createNonDailyTriggerBuilder(TriggerBuilder triggerbuilder, String fullgrpname, String inter) {		
		if(null != enddate && null != endtime && !"once".equalsIgnoreCase(inter)) {
			if(Integer.valueOf(repeat)<=0) {
				repeat = "-1";
			}
		}
		// For "once", handleInterval has set interval to "100" and repeat to "0", so the trigger
		// fires a single time at its start.
		SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule()
				.withIntervalInSeconds(Integer.valueOf(interval))
				.withRepeatCount(Integer.valueOf(repeat))
				.withMisfireHandlingInstructionNextWithRemainingCount();
		
		// The default "next with remaining count" instruction is replaced only when misfire
		// matches one of these five names exactly.
		if("FIRE_NOW".equals(misfire)) {
			schedule.withMisfireHandlingInstructionFireNow();
		} else if("NEXT_EXISTING".equals(misfire)) {
			schedule.withMisfireHandlingInstructionNextWithExistingCount();
		} else if("NEXT_REMAINING".equals(misfire)) {
			schedule.withMisfireHandlingInstructionNextWithRemainingCount();
		} else if("NOW_EXISTING".equals(misfire)) {
			schedule.withMisfireHandlingInstructionNowWithExistingCount();
		} else if ("NOW_REMAINING".equals(misfire)) {
			schedule.withMisfireHandlingInstructionNowWithRemainingCount();
		}
		
		triggerbuilder.withIdentity(CronUtil.getTriggername(task), fullgrpname.toUpperCase())
		.forJob(CronUtil.getJobname(task),fullgrpname.toUpperCase())
		.withSchedule(schedule);
		if(null == CronUtil.getMergedTime(startdate,starttime)){
			triggerbuilder.startAt(new Date());
		}
	}

	/**
	 * Repeats every interval seconds each day from the start time of day, optionally stopping at
	 * the end time of day.
	 */
	private void createDailyTriggerBuilder(TriggerBuilder triggerbuilder,String fullgrpname) {
		// Only the hour, minute and second of starttime are used; the date part is set on the
		// trigger by startAt in createTrigger.
		TimeOfDay stime = new TimeOfDay(starttime.getHours(), starttime.getMinutes(), starttime.getSeconds());
		TimeOfDay etime = null;
		if(null != endtime ) {
			etime = new TimeOfDay((endtime.getHours()), endtime.getMinutes(), endtime.getSeconds());
		}
		
		DailyTimeIntervalScheduleBuilder schedBuilder = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule()
				.withIntervalInSeconds(Integer.valueOf(interval))
				.startingDailyAt(stime);
		
		if ("FIRE_NOW".equals(misfire)) {
			schedBuilder.withMisfireHandlingInstructionFireAndProceed();
		}
		else
			schedBuilder.withMisfireHandlingInstructionDoNothing();
		
		if(null != etime) {
			schedBuilder.endingDailyAt(etime);
		}
		// Any repeat other than -1 limits the firings per day to repeat + 1, so a repeat of 2
		// gives three firings each day.
		if(Integer.valueOf(repeat)!=-1)
				schedBuilder.endingDailyAfterCount(Integer.valueOf(repeat)+1);
				
		triggerbuilder.withIdentity(CronUtil.getTriggername(task), fullgrpname.toUpperCase())
		.forJob(CronUtil.getJobname(task),fullgrpname.toUpperCase())
		.withSchedule(schedBuilder);
	}
	
	/**
	 * Quartz fires the higher-priority trigger first when several are due at the same moment; the
	 * string must parse as an int.
	 */
	private void setPriority(TriggerBuilder triggerbuilder) {
		triggerbuilder.withPriority(Integer.valueOf(priority));
	}

	/**
	 * Converts keyword intervals into cron text using the start date and time; numeric intervals
	 * leave crontime blank.
	 */
	private void handleInterval() {
		if(null == interval) {
			return;
		}
		int seconds = starttime.getSeconds();
		int minutes = starttime.getMinutes();
		int hours = starttime.getHours();
		// Date.getDay counts Sunday as 0, so a start on a Tuesday gives 2 + 1 = 3, and a weekly
		// task at 14:30:00 becomes "0 30 14 ? * 3".
		int dayofweek = startdate.getDay() + 1; // Quartz counts from 1, Sunday
		int month = startdate.getMonth();
		int dayofmonth = startdate.getDate();
		
		if(CronUtil.stringNullCheck(interval)) {
			return;
		} else if(interval.equalsIgnoreCase("weekly")) {
			crontime = seconds + " " + minutes + " " + hours + " ? * "+ dayofweek ;
		} else if(interval.equalsIgnoreCase("daily")) {
			crontime = seconds + " " + minutes + " " + hours +" * * ?" ;
		} else if(interval.equalsIgnoreCase("monthly")) {
			// A start on the 15th at 14:30:00 gives "0 30 14 15 * ?", firing on that day of every
			// month.
			crontime = seconds + " " + minutes + " " + hours + " " + dayofmonth+ " * ?" ;
		} else if(interval.equalsIgnoreCase("once")){	
			// Zero extra repeats with a placeholder numeric interval lets the one-shot builder
			// parse interval while firing only once.
			setRepeat("0");
			interval = "100";
		}
		
	}

	/**
	 * Parses exclude into calendar days, registers them as an AnnualCalendar on the scheduler and
	 * attaches that calendar to the trigger so those days are skipped.
	 */
	private void excludeDates(TriggerBuilder triggerbuilder) {
		if(null==exclude){
			return;
		}
		// A non-blank string or non-empty array enables the feature flag before any parsing is
		// attempted.
		if( ( (exclude instanceof String) && (!((String)exclude).trim().equals("")) ) 
				|| ( (exclude instanceof Array) && (((Array)exclude).size()>0) ) ) {
			FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features,
                    null);
		}
		try {
			ArrayList<Calendar> calendarlist = new ArrayList<Calendar>();
			if(exclude instanceof String) {
				// Lower-casing lets the separator " TO " match " to " regardless of case.
				String excludestr = ((String)exclude).toLowerCase();
				if(CronUtil.stringNullCheck(excludestr)){
					return;
				} else {
					
					if(excludestr.toLowerCase().contains(" to ") ) {
						int startendindex = excludestr.indexOf(" to ");
						String startdate = excludestr.substring(0,startendindex);
						// Skips the four characters of " to " to take the end date.
						String enddate = excludestr.substring(startendindex + 4).trim();
						Date parsedstartdate = OleDateTime.parseCrazyDate(startdate);
						Date parsedenddate = OleDateTime.parseCrazyDate(enddate);
						Calendar cal = Calendar.getInstance();
						cal.setTime(parsedstartdate);
						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(parsedenddate);
						calendarlist.add(cal);
						Calendar callatest = cal;
						// Adds one calendar per day until the end is reached, so a range whose end
						// is two days after its start yields three excluded days.
						while(callatest.before(cal2)) {
							Calendar cal3 = Calendar.getInstance();
							cal3.setTime(callatest.getTime());
							cal3.add(Calendar.DATE, 1);
							calendarlist.add(cal3);
							callatest = cal3;
						}
					} else {
					// Each comma-separated piece is parsed on its own; any piece that fails to
					// parse ends in the catch below.
					String[] dates = excludestr.split(",");
					for(String date:dates) {
						Date parseddate = OleDateTime.parseCrazyDate(date);
						Calendar cal = Calendar.getInstance();
						cal.setTime(parseddate);
						calendarlist.add(cal);
					}
					}
				}					
			}else if(exclude instanceof Array) {								
				Array ary = (Array)exclude;
				ListIterator iter = ary.listIterator();
				while(iter.hasNext()) {					
					Object obj = iter.next();
					String date = "";
					Date parseddate = null;
					if(obj instanceof String){
						date = (String) obj;
						parseddate = OleDateTime.parseCrazyDate(date);
					} else if(obj instanceof Date) {
						parseddate = (Date)obj;
					}
						Calendar cal = Calendar.getInstance();
						cal.setTime(parseddate);
						calendarlist.add(cal);	
				}
			}
		// AnnualCalendar matches by month and day, so each listed day is excluded in every year,
		// not only the one given.
		AnnualCalendar excludedates = new AnnualCalendar();
		excludedates.setDaysExcluded(calendarlist);
		try {
			// The calendar name joins the job name, the full group and "_holidays"; the two true
			// flags replace an existing calendar of that name and update triggers that use it.
			CronServiceImpl.getSchedulerInstance(clustered).addCalendar(
					CronUtil.getJobname(task) + "_" + CronUtil.getFullGroupName(group, mode)
							+ "_holidays", excludedates,true,true);
			triggerbuilder
					.modifiedByCalendar(CronUtil.getJobname(task) + "_"+CronUtil.getFullGroupName(group,mode)+"_holidays");
		} catch (SchedulerException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
		}
		}
		catch(Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new InvalidExcludedateException();
		}
		
	}

	private int getMisfireInst(String misfire) {
	    	// cron tasks only honour FIRE_NOW; anything else means do nothing
	    	if (!CronUtil.stringNullCheck(crontime) && !"FIRE_NOW".equals(misfire))
	    		return CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING;
	    	// Cast and unbox of the map value, so only the two names held in MISFIREMAP give a
	    	// result.
	    	return (Integer)MISFIREMAP.get(misfire);
	}
	
	/**
	 * Builds the group from mode when appname is blank and from appname otherwise; if CronUtil
	 * throws, it falls back to appname, delimiter and group, and the result is upper-cased.
	 */
	public String getFullGroupName() {
		String fullname = "";
		try {
			if(CronUtil.stringNullCheck(appname))
				fullname = CronUtil.getFullGroupName(group,mode);
			else
				fullname = CronUtil.getFullGroupName(group,appname);
		}
		catch (Exception e) {
			fullname = appname + CronUtil.getTasknameDelimiter() + getGroupName();
		}
		return fullname.toUpperCase();
	}
	
    public String getGroup() {
		return group;
	}
    
    /**
     * Unlike getGroup, never returns null.
     */
    public String getGroupName() {
    	return group == null? "DEFAULT" : group;
    }

	/**
	 * A null group is stored as "DEFAULT" in both the field and the map.
	 */
	public void setGroup(String group) {
		if(null==group) {
			group = "DEFAULT";
		}
		put("group",group);
		this.group = group;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		put("task",task);
		this.task = task;
	}

	public String getChainedtasks() {
		return chainedtasks;
	}

	/**
	 * Stored under "oncomplete", the same key setAttributes reads back into chainedtasks.
	 */
	public void setChainedtasks(String onexecute) {
		put("oncomplete",onexecute);
		this.chainedtasks = onexecute;
	}

	public String getPort() {
		return port;
	}

	/**
	 * Stored under "http_port"; getHttpTag parses it with Integer.parseInt, so it must be numeric
	 * when non-empty.
	 */
	public void setPort(String httpport) {
		this.port = httpport;
		  if (httpport != null) {  
			  put("http_port",httpport);
		  }
	}

	public String getSeed() {
		return seed;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		put("file",file);
		this.file = file;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		put("path",path);
		this.path = path;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Like the other credential and proxy setters, a null clears the field but keeps any earlier
	 * map entry.
	 */
	public void setUsername(String username) {
        if (username != null) {
            put("username",username);
        }
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The value is kept as given; getHttpTag expects it encrypted and decrypts it with the cron
	 * service seed.
	 */
	public void setPassword(String password) {
        if (password != null) {
            put("password",password);
        }
		this.password = password;
	}

	public String getProxyport() {
		return proxyport;
	}

	public void setProxyport(String httpproxyport) {
        if (httpproxyport != null) {
            put("http_proxy_port",httpproxyport);
        }
		proxyport = httpproxyport;
	}

	public String getProxyuser() {
		return proxyuser;
	}

	public void setProxyuser(String proxyUser) {
		if (proxyUser != null) {
            put("proxy_user",proxyUser);
        }
		proxyuser = proxyUser;
	}

	public String getProxypassword() {
		return proxypassword;
	}

	public void setProxypassword(String proxyPassword) {
		if(proxyPassword != null) {
            put("proxy_password",proxyPassword);
        }
		proxypassword = proxyPassword;
	}

	public String getProxyserver() {
		return proxyserver;
	}

	public void setProxyserver(String proxyserver) {
        if (proxyserver != null) {
            put("proxy_server",proxyserver);
        }
		this.proxyserver = proxyserver;
	}

	public String getReqtimeout() {
		return reqtimeout;
	}

	public void setReqtimeout(String requesttimeout) {
        if (requesttimeout != null) {
            put("request_time_out",requesttimeout);
        }
		reqtimeout = requesttimeout;
	}

	public boolean isResolveUrl() {
		return resolveUrl;
	}

	/**
	 * Stored as a Boolean object, unlike setClustered and setChained, which store the text "true"
	 * or "false".
	 */
	public void setResolveUrl(boolean resolveurl) {
		this.resolveUrl = resolveurl;
		put("resolveurl",resolveurl);
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		put("publish",publish);
		this.publish = publish;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		put("url",url);
		this.url = url;
	}

	public String getOnexception() {
		return onexception;
	}
	
	 public String getMode() {
		    return mode;
		  }
	 public void setMode(String mode) {
		    this.mode = mode;
		    put("mode",mode);
		  }
	 
	public void setOnexception(String onexception) {
		put("onexception",onexception);
		this.onexception = onexception;
	}

	public String getEventhandler() {
		return eventhandler;
	}

	/**
	 * validateEventhandler may later replace this with the handler's absolute file path.
	 */
	public void setEventhandler(String eventhandler) {
		put("eventhandler",eventhandler);
		this.eventhandler = eventhandler;
	}

	public String getEventhandlerrp() {
		return eventhandlerrp;
	}

	/**
	 * Keeps the handler as the user wrote it, before validateEventhandler resolves it to a file
	 * path.
	 */
	public void setEventhandlerrp(String eventhandlerrp) {
		put("eventhandlerrp",eventhandlerrp);
		this.eventhandlerrp = eventhandlerrp;
	}

	/**
	 * Copies a stored task map into the fields and the ConfigMap. "task" is required. Blank
	 * misfire, repeat, retrycount, priority, status, appname and mode keep their field defaults.
	 * An absent overwrite means true and an absent disabled means false. setup() runs last
	 * because it parses the dates from the entries put here.
	 */
	public void setAttributes(Map map) {
		String str;
		
		// Start setting up member variables
		
		task = (String) map.get("task");
		put("task",task);
		url = (String) map.get("url");
		put("url",url);
		file = (String) map.get("file");
		put("file",file);
		path = (String) map.get("path");
		put("path",path);
		publish = Cast._boolean(map.get("publish"));
		put("publish",publish);
		// Dates and times are stored as text here and only parsed into Date fields by setup at the
		// end.
		put("start_date",map.get("start_date"));
		str = (String) map.get("end_date");
        if (str != null) {
            put("end_date",str);
        }
		put("start_time",map.get("start_time"));
		str = (String) map.get("end_time");
        if (str != null) {
            put("end_time",str);
        }
        interval = (String) map.get("interval");
		put("interval",interval);
        
        // These parameters, though optional, may be null
        
		reqtimeout = (String) map.get("request_time_out");
		if (reqtimeout != null) {
            put("request_time_out",reqtimeout);
        }
		
		password = (String) map.get("password");
		if(password != null)
		{
            put("password",password);
		}
		username = (String) map.get("username");
		if(username != null)
		{
            put("username",username);
		}
		proxyserver = (String) map.get("proxy_server");
		if(proxyserver != null)
		{
            put("proxy_server",proxyserver);
		}


		str = proxyuser = (String) map.get("proxy_user");
		if(str != null)
		{
            put("proxy_user",str);
		}
		str = proxypassword = (String) map.get("proxy_password");
		if(str != null)
		{
            put("proxy_password",str);
		}
		resolveUrl = Cast._boolean(map.get("resolveurl"));
		put("resolveurl",resolveUrl);
		
		// An absent entry means the task may replace an existing one.
		if (null==map.get("overwrite")){
			overwrite = true;
		} else {
			overwrite = Cast._boolean(map.get("overwrite"));
		}
		put("overwrite",overwrite);
		port = (String) map.get("http_port");
		if(port != null)
		{
            put("http_port",port);
		}
		str = proxyport = (String) map.get("http_proxy_port");
		if (str != null) {
            put("http_proxy_port",str);
        }
		str = (String) map.get("last_run");
		if(str != null) {
            put("last_run",str);
        }
		str = (String) map.get("lastfire");
		if(str != null) {
            put("lastfire",str);
        }
		
		// Missing "disabled" is stored as false so readers of the map always find a value.
		put("disabled",map.get("disabled")==null?false:map.get("disabled"));
		 
		String group = (String) map.get("group");
        if (!CronUtil.stringNullCheck(group)) {
            this.group = group.toUpperCase();
        }
		put("group",group);
		this.group = (String) map.get("group");
		// Stored upper-cased so it matches the names compared in the trigger builders.
		if(!CronUtil.stringNullCheck((String) map.get("misfire"))) {
			this.misfire = ((String) map.get("misfire")).toUpperCase();
		}
		put("misfire",this.misfire);
		put("onexception",map.get("onexception"));
		this.onexception = (String) map.get("onexception");
	        
		put("oncomplete",map.get("oncomplete"));
		this.chainedtasks = (String) map.get("oncomplete");
	        
		if(!CronUtil.stringNullCheck((String) map.get("repeat"))) {
			this.repeat = (String) map.get("repeat");
		}
		put("repeat",this.repeat);
		
		put("crontime",map.get("crontime"));
		this.crontime = (String) map.get("crontime");
		
		if(!CronUtil.stringNullCheck((String) map.get("retrycount"))) {
			this.retrycount = (String) map.get("retrycount");
		}
		put("retrycount",this.retrycount);
		
		put("eventhandler",map.get("eventhandler"));
		this.eventhandler = (String) map.get("eventhandler");
	        
		put("eventhandlerrp",map.get("eventhandlerrp"));
		this.eventhandlerrp = (String) map.get("eventhandlerrp");
	        
		
		if(!CronUtil.stringNullCheck((String) map.get("priority"))) {
			this.priority = (String) map.get("priority");
		}
		put("priority",this.priority);
		if(!CronUtil.stringNullCheck((String) map.get("status")))
			this.status = (String) map.get("status");
		put("status",status);
		
		// A blank appname keeps the server name default and writes no entry.
		if(!CronUtil.stringNullCheck((String) map.get("appname"))) {
			this.appname = (String) map.get("appname");
			put("appname",appname);
		}
		
		put("exclude",map.get("exclude"));
		
		this.exclude = map.get("exclude");

		if(!CronUtil.stringNullCheck((String) map.get("mode")))
			this.mode = (String) map.get("mode");
		put("mode",mode);

		
		// Must come last, because setup parses the date and time entries put above.
		setup();
	}

	public Object getExclude() {
		return exclude;
	}

	public void setExclude(Object exclude) {
		this.exclude = exclude;
		put("exclude",exclude);
	}

	/**
	 * @return the repeat
	 */
	public String getRepeat() {
		return repeat;
	}

	/**
	 * @param repeat the repeat to set
	 */
	public void setRepeat(String repeat) {
		put("repeat",repeat);
		this.repeat = repeat;
	}

	/**
	 * @return the interval
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(String interval) {
		put("interval",interval);
		this.interval = interval;
	}

	public String getCrontime() {
		return crontime;
	}

	public void setCrontime(String crontime) {
		put("crontime",crontime);
		this.crontime = crontime;
	}

	public String getMisfire() {
		return misfire;
	}

	public void setMisfire(String misfire) {
		put("misfire",misfire);
		this.misfire = misfire.toUpperCase();
	}

	/**
	 * @return the priority
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(String priority) {
		put("priority",priority);
		this.priority = priority;
	}

	/**
	 * Rebuilds the Date fields from the text entries; start date and time are tried with the
	 * default parser, then again with the default locale if that throws.
	 */
	public void setup() {
		String str;
		str = (String) get("end_date");
        // End date and time are parsed only when present, so absent entries leave the fields as
        // they were.
        if (str != null) {
            this.enddate = DateUtils.parseDateTime(str);
        }
		str = (String) get("end_time");
        if (str != null) {
            this.endtime = DateUtils.parseDateTime(str);
        }
		str = (String) get("start_date");
	
		if(!CronUtil.stringNullCheck(str)){
			try {
				this.startdate = DateUtils.parseDateTime(str);
	        } catch (Exception e) 
			  {
	        	this.startdate = DateUtils.parseDateTime(str,Locale.getDefault());
	        }
		}
		str = (String) get("start_time");
		if(!CronUtil.stringNullCheck(str)) {
			try {
				this.starttime = DateUtils.parseDateTime(str);
	        } catch (Exception e) 
			  {
	        		this.starttime = DateUtils.parseDateTime(str,Locale.getDefault());
	        	}
		}
		str = get("interval")+"";
		if (str.equalsIgnoreCase("once"))
			;
		// Reads back the Boolean that setAttributes or setPublish stored under "publish".
		publish = (Boolean) get("publish");
	}

 
	/**
	 * Returns null when there is no URL; otherwise builds a request with user agent CFSCHEDULE and
	 * deflate disabled.
	 */
	public HttpTag getHttpTag() {
		String url = this.url;
        if (url == null || url.equals("")) {
            return null;
        }
        if (!isEmpty(reqtimeout)) {
			// A page "a.cfm" with timeout 30 becomes "a.cfm?RequestTimeout=30", and "a.cfm?x=1"
			// becomes "a.cfm?x=1&RequestTimeout=30".
			if (url.indexOf('?') > 0) {
				url += "&RequestTimeout=" + reqtimeout;
			} else {
				url += "?RequestTimeout=" + reqtimeout;
			}
		}

		HttpTag http = new HttpTag(url);
		http.setResolveurl(resolveUrl);
		http.setUseragent("CFSCHEDULE");
		// Port and proxy port go through Integer.parseInt, so non-numeric text throws
		// NumberFormatException here.
		if (!isEmpty(port)) {
			http.setPort(Integer.parseInt(port));
        }
		if (!isEmpty(username)) {
			http.setUsername(username);
        }
		if (!isEmpty(password)) {
			// the stored password is encrypted with the cron service seed
			String p = PasswordUtils.decryptPassword(password, ((CronServiceImpl) ServiceFactory.getCronService())
					.getSeed());
			http.setPassword(p);
		}
		if (!isEmpty(proxyport)) {
			http.setProxyport(Integer.parseInt(proxyport));
        }
		if (!isEmpty(proxyserver)) {
			http.setProxyserver(proxyserver);
        }
		if(!isEmpty(reqtimeout)) {
			http.setTimeout(Cast._int(reqtimeout));
        }

		http.disableDeflate();
		return http;
	}
	
	private boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public void setRetrycount(String retrycount) {
		put("retrycount",retrycount);
		this.retrycount = retrycount;
	}

	public String getRetrycount() {
		return retrycount;
	}
	
    /**
     * Stored as status + "", so a null status is written as the text "null".
     */
    public void setStatus(String status) {
    	this.status = status;
    	put("status",status+"");
    }
    
    public String getStatus() {
    	return status;
    }

    public void setClustered(boolean clustered) {
		this.clustered = clustered;
		put("clustered",clustered+"");
	}

	public void setChained(boolean chained) {
		this.chained = chained;
		put("chained",chained+"");
	}

	public boolean isClustered() {
		return clustered;
	}

	public boolean isChained() {
		return chained;
	}

	public void setAppname(String appname) {
		this.appname = appname;
		put("appname",appname+"");
	}

	public String getAppname() {
		return appname;
	}
	
	/**
	 * Must run after the setters: sets appname, parses dates, checks the event handler, marks the
	 * task Running, then builds the job and trigger.
	 */
	public void init() throws ServiceException {
		 String appname = CronUtil.getApplicationName();
	        // If the application name is null, or the mode is server, the application name refers to the server name
	    if(null == appname || "server".equalsIgnoreCase(mode)) {
	      appname = CronUtil.getServerName();
	    }
	    this.appname = appname;
	    put("appname",appname);
	    
		setup();
		validateEventhandler();
		setStatus(ACTIVE);
		createJob();
		createTrigger();		
	}

	/**
	 * Durable storage keeps the job stored even while no trigger points at it, and requestRecovery
	 * has Quartz re-run it if the scheduler stopped mid-run.
	 */
	private void createJob() {
		if(CronUtil.stringNullCheck(appname)) {
			jobdetail = JobBuilder.newJob(CronTask.class)
					.withIdentity(CronUtil.getJobname(task), CronUtil.getFullGroupName(group,mode))
					.storeDurably(true)
					.requestRecovery(true)
					.build();
		} else{
			jobdetail = JobBuilder.newJob(CronTask.class)
					.withIdentity(CronUtil.getJobname(task), CronUtil.getFullGroupName(group,appname))
					.storeDurably(true)
					.requestRecovery(true)
					.build();
		}
	}

	
	/**
	 * Resolves the handler against the current request's page context, so it needs a current
	 * FusionContext; it then checks the component's IMPLEMENTS metadata for the event handler
	 * interface.
	 */
	public void validateEventhandler()
	  {
	    if ((null == eventhandler) || ("".equals(eventhandler))) {
	      return;
	    }
	    // Saves the name as given before it is replaced with a resolved path.
	    setEventhandlerrp(eventhandler);

	    FusionContext fusionContext = FusionContext.getCurrent();
	    NeoPageContext pageContext = fusionContext.pageContext;
	    AttributeCollection metaData = null;
	    String cfc = eventhandler;
	    try {
	      File cfcFile = TemplateProxyFactory.getResolvedFile(eventhandler, pageContext);
	      eventhandler = cfcFile.getAbsolutePath();
	      setEventhandler(eventhandler);

	      metaData = MetadataUtils.getComponentMetadata(new File(eventhandler), pageContext, eventhandler);
	    }
	    catch (Throwable t) {
	      throw new SchedulingEventhandlerNofileException(cfc);
	    }
	    Object implement = metaData.get("IMPLEMENTS");
	    boolean isImplemented = false;
	    if (null != implement) {
	      // IMPLEMENTS may be a String, checked by case-insensitive substring, or an
	      // AttributeCollection, checked by exact key.
	      if ((implement instanceof String))
	      {
	        if (((String)implement).toLowerCase().indexOf(CronConstants.EVENTHANDLER_IFC.toLowerCase()) >= 0) {
	          isImplemented = true;
	        }
	      }
	      else if ((implement instanceof AttributeCollection)) {
	        isImplemented = ((AttributeCollection)implement).containsKey(CronConstants.EVENTHANDLER_IFC);
	      }
	    }

	    if (!isImplemented)
	      throw new ScheduleTag.SchedulingEventhandlerException(cfc);
	  }


	/**
	 * Default status of a new task until init sets it to ACTIVE.
	 */
	public static final String NOT_STARTED = "0";

	/**
	 * Paused task.
	 */
	public static final String PAUSED = "Paused";

	/**
	 * Task that reached its end date_time.
	 */
	public static final String FINISHED = "Expired";

	/**
	 * Task that was resumed
	 */
	public static final String RESUMED = "Resumed";

	/**
	 * Task that is running
	 */
	public static final String ACTIVE = "Running";

	private Date lastfire;
	
	private Date nextfire;
	
	 private static final String REPEAT = "repeat";

	  private static final String ONMISFIRE = "misfire";

	  private static final String ONCOMPLETE = "oncomplete";

	  private static final String RETRYCOUNT = "retrycount";

	  private static final String STATUS = "status";

	  private static final String APPNAME = "appname";

	  private static final String MODE = "mode";
	  
	  /**
	   * Together with appname, chooses the group name in createJob and getFullGroupName.
	   */
	  private String mode = "server";

	  private String status = NOT_STARTED;
	  
	  private String remainingCount;
	  
	  /**
	   * Set only through setEncrypted; setPassword does not change it.
	   */
	  private boolean encrypted = false;
	  
	public void setLastfire(Date lastfire) {
		this.lastfire = lastfire;
		SimpleDateFormat formatter = null;
		String fout = null;
		if (lastfire != null) {
			// Full date and 12-hour time, for example "2:05:00 PM" after the unpadded date.
			formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
			fout = formatter.format(lastfire);
			put("lastfire", fout);
		}
	
	}

	public Date getLastfire() {
		return lastfire;
	}

	public void setNextfire(Date nextfire) {
		this.nextfire = nextfire;
		SimpleDateFormat formatter = null;
		String fout = null;
		if (nextfire != null) {
			formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
			fout = formatter.format(nextfire);
			put("nextfire", fout);
		}
	}

	public Date getNextfire() {
		return nextfire;
	}

	 public void setEncrypted(boolean encrypted)
	  {
	    this.encrypted = encrypted;
	  }

	  public boolean isEncrypted()
	  {
	    return encrypted;
	  }
	  
	public static class SchedulingEventhandlerNofileException extends NeoException
	  {
	    private static final long serialVersionUID = 1L;
	    /**
	     * The handler name as given, before path resolution.
	     */
	    public String eventhandler;

	    public SchedulingEventhandlerNofileException(String eventhandler) {
	      this.eventhandler = eventhandler;
	    }
	  }

	  public void setRemainingCount(String remainingCount) {
		this.remainingCount = remainingCount;
		put("remainingCount", remainingCount);
	  }

	  public String getRemainingCount() {
		return remainingCount;
	  }	
	 
	/**
	 * Stores the text "true" or "false", whereas setAttributes stores a Boolean under the same
	 * key.
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
		put("overwrite",overwrite+"");
	}
	public Boolean getOverwrite() {
		return overwrite;
	}

	/**
	 * Thrown when the excluded dates of a task cannot be processed.
	 */
	public static class InvalidExcludedateException extends NeoException
	  {
	    private static final long serialVersionUID = 1L;
	  }

}
