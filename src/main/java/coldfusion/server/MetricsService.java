package coldfusion.server;

import java.util.Hashtable;

/**
 * This interface provides access to metrics used to describe ColdFusion.
 */
public interface MetricsService extends Service {

	/***************************************************************************
	* Simple Metrics
	*/
	public static final String METRIC_INSTANCE_NAME = "InstanceName";
	public static final String METRIC_PAGE_HITS = "PageHits";
	public static final String METRIC_DB_HITS = "DBHits";
	public static final String METRIC_REQ_QUEUED = "ReqQueued";
	public static final String METRIC_REQ_RUNNING = "ReqRunning";
	/**
	 * The key string for this timed-out metric is "errorCount", not a ReqTimedOut form. String
	 * lookups must use that exact value.
	 */
	public static final String METRIC_REQ_TIMEDOUT = "errorCount";
	public static final String METRIC_BYTES_IN = "BytesIn";
	public static final String METRIC_BYTES_OUT = "BytesOut";
	public static final String METRIC_AVG_QUEUE_TIME = "AvgQueueTime";
	public static final String METRIC_AVG_REQ_TIME = "AvgReqTime";
	public static final String METRIC_AVG_DB_TIME = "AvgDBTime";
	/**
	 * CachePops is the last simple metric and appears in the updateMetric list, but not in the
	 * getMetric list.
	 */
	public static final String METRIC_CACHE_POPS = "CachePops";
	
	/***************************************************************************
	* Advanced Metrics
	*/
	
	public static final String METRIC_PERF_MONITOR = "PERF_MONITOR";
	/**
	 * Advanced metric keys are upper case with underscores, unlike the mixed-case simple keys
	 * above.
	 */
	public static final String METRIC_SIMPLE_LOAD = "SIMPLE_LOAD";
	public static final String METRIC_PREV_REQ_TIME = "PREV_REQ_TIME";
	/**
	 * "AVG_REQ_TIME" and METRIC_AVG_REQ_TIME ("AvgReqTime") are different strings, so a key built
	 * from one never retrieves the other.
	 */
	public static final String METRIC_WINDOWED_AVG_REQ_TIME = "AVG_REQ_TIME";

	
	/***************************************************************************
	* Finer-grain Metrics
	*/
	public static final String METRIC_TEMPLATE_REQ_QUEUED = "TemplateReqQueued";
	/**
	 * Each request kind has a queued, running and timed-out key. Adding a kind means adding all
	 * three.
	 */
	public static final String METRIC_TEMPLATE_REQ_RUNNING = "TemplateReqRunning";
	public static final String METRIC_TEMPLATE_REQ_TIMEDOUT = "TemplateReqTimedOut";
	public static final String METRIC_FLASH_REQ_QUEUED = "FlashReqQueued";
	public static final String METRIC_FLASH_REQ_RUNNING = "FlashReqRunning";
	public static final String METRIC_FLASH_REQ_TIMEDOUT = "FlashReqTimedOut";
	public static final String METRIC_CFC_REQ_QUEUED = "CfcReqQueued";
	public static final String METRIC_CFC_REQ_RUNNING = "CfcReqRunning";
	public static final String METRIC_CFC_REQ_TIMEDOUT = "CfcReqTimedOut";
	/**
	 * Web service keys use the short prefix "Ws", not the constant name.
	 */
	public static final String METRIC_WEBSERVICE_REQ_QUEUED = "WsReqQueued";
	public static final String METRIC_WEBSERVICE_REQ_RUNNING = "WsReqRunning";
	public static final String METRIC_WEBSERVICE_REQ_TIMEDOUT = "WsReqTimedOut";

	
	/**
	 * Returns the value of the specified metric by its defined name
	 * @see #METRIC_INSTANCE_NAME
	 * @see #METRIC_PAGE_HITS
	 * @see #METRIC_DB_HITS
	 * @see #METRIC_REQ_QUEUED
	 * @see #METRIC_REQ_RUNNING
	 * @see #METRIC_REQ_TIMEDOUT
	 * @see #METRIC_BYTES_IN
	 * @see #METRIC_BYTES_OUT
	 * @see #METRIC_AVG_QUEUE_TIME
	 * @see #METRIC_AVG_REQ_TIME
	 */
	public Object getMetric(String instanceID);
	
	/**
	 * Allows you to update the value of a specific metric.
	 * <br/>
	 * metricID Allowed values include:
	 * <ul>
	 * <li> {@link #METRIC_INSTANCE_NAME}
	 * <li> {@link #METRIC_PAGE_HITS}
	 * <li> {@link #METRIC_DB_HITS}
	 * <li> {@link #METRIC_REQ_QUEUED}
	 * <li> {@link #METRIC_REQ_RUNNING}
	 * <li> {@link #METRIC_REQ_TIMEDOUT}
	 * <li> {@link #METRIC_BYTES_IN}
	 * <li> {@link #METRIC_BYTES_OUT}
	 * <li> {@link #METRIC_AVG_QUEUE_TIME}
	 * <li> {@link #METRIC_AVG_REQ_TIME}
	 * <li> {@link #METRIC_AVG_DB_TIME}
	 * <li> {@link #METRIC_CACHE_POPS}
	 * </ul>
	 */
	public void updateMetric(String metricID, int val);
	
	/**
	 * Returns a hashtable of performance monitor metrics
	 */
	public Hashtable getPerfmonMetrics();
	
	/**
	 * Returns a snapshot of all available metrics
	 */
	public Hashtable getSnapshot();

}
