/*
 * Shared string constants for the scheduler: job data keys, keys of the struct passed to event
 * handlers, database names, event handler method names and several option values.
 */
package coldfusion.scheduling;

public final class CronConstants{
  /**
   * The private constructor keeps this holder from being instantiated.
   */
  private CronConstants(){}

  //task attribute names
  public final static String ORDER_CREATED   =   "ORDER_CREATED";
  /**
   * Key under which a ScheduleTagData is stored in job and trigger data maps, where CronListener
   * reads it.
   */
  public final static String METADATA        =   "metadata";
  public final static String UNSCHEDULE_ALL  =   "unscheduleall";
  public final static String RE_FIRE         =   "refire";
  public final static String PAUSE           =   "pause";
  /**
   * Misfire setting that makes CronListener call the handler's onmisfire method; it is compared
   * ignoring case.
   */
  public final static String INVOKEHANDLER   =   "invokehandler";
  /**
   * TASK, GROUP and MODE also serve as the keys of the struct passed to event handler methods.
   */
  public final static String TASK            =   "task";
  public final static String URL             =   "url";
  public final static String CLUSTERED       =   "clustered";
  public final static String GROUP           =   "group";
  public final static String MODE            =   "mode";

  //supported db. constants
  public final static String MYSQL           =   "mysql";
  public final static String ORACLE          =   "oracle";
  public final static String SYBASE          =   "sybase";
  public final static String INFORMIX        =   "informix";

  public final static String CLOUDSCAPE      =   "cloudspace";
  public final static String DERBY           =   "derby";
  public final static String FIREBIRD        =   "firebird";
  public final static String HSQLDB          =   "hsqldb";
  public final static String POINTBASE       =   "pointbase";
  public final static String POSTGRES        =   "postgres";
  public final static String SAPDB           =   "sapdb";
  public final static String SQLSERVER       =   "sqlserver";
  public final static String DB2             =   "db2";

  //eventhandler related constants
  public final static String TASKSTART_METHOD  = "ontaskstart";
  /**
   * Together with ontaskstart, these name the methods called on a task's event handler component;
   * CronListener calls ontaskstart and onmisfire.
   */
  public final static String TASKEND_METHOD    = "ontaskend";
  public final static String TASKERROR_METHOD  = "onerror";
  public final static String TASKMISFIRE_METHOD= "onmisfire";
  public final static String TASKEXECUTE_METHOD= "execute";

  public final static String FIRE_NOW        = "FIRE_NOW";
  public final static String NEXT_EXISTING   = "NEXT_EXISTING";
  public final static String NEXT_REMAINING  = "NEXT_REMAINING";
  public final static String NOW_EXISTING    = "NOW_EXISTING";
  public final static String NOW_REMAINING   = "NOW_REMAINING";

  /**
   * Fully qualified name of the component interface for task event handlers.
   */
  public final static String EVENTHANDLER_IFC   = "cfide.scheduler.ITaskEventHandler";
  public final static String PROBES_PREFIX  = "cfprobe___";
}
