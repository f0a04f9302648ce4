package coldfusion.server;

import coldfusion.debug.Debugger;

import java.util.Map;

/**
 * This interface provides access to run-time debugging of the ColdFusion runtime.
 */
public interface DebuggingService extends Service {


	/***************************************************************************
	* Event type codes for debugging.
	*/
	public static final int TEMPLATE_EVENT = 0x1;
	/**
	 * The codes from TEMPLATE_EVENT up to ORM_SQL_QUERY_EVENT run without gaps from 0x1 to 0xE. A
	 * new code in this block should take 0xF, because the 0x63 block starts later.
	 */
	public static final int EXECUTION_TIME_EVENT = 0x2;
	public static final int DATABASE_EVENT = 0x3;
	public static final int SQL_QUERY_EVENT = 0x4;
	public static final int OBJECT_QUERY_EVENT = 0x5;
	public static final int STORED_PROC_EVENT = 0x6;
	public static final int TRACE_EVENT = 0x7;
	public static final int EXCEPTION_EVENT = 0x8;
	public static final int UNEXPECTED_EXCEPTION_EVENT = 0x9;
	public static final int LOCKING_WARNING_EVENT = 0xA;
	public static final int LOCKING_CREATE_EVENT = 0xB;
	public static final int LOCKING_ACQUIRE_EVENT = 0xC;
	public static final int LOCKING_RELEASE_EVENT = 0xD;
	/**
	 * ORM_SQL_QUERY_EVENT sits at the end of the block by value, not next to SQL_QUERY_EVENT
	 * (0x4). A range check on the query codes would therefore miss it.
	 */
	public static final int ORM_SQL_QUERY_EVENT = 0xE;
	/**
	 * USER_DEFINED_EVENT is 0x63 (99), and the variable-scope codes follow at 0x64 to 0x6D (100 to
	 * 109). Keep that range free of unrelated codes so the scope events stay together.
	 */
	public static final int USER_DEFINED_EVENT = 0x63;
	/**
	 * VARIABLE_EVENT (0x64) is the general entry; each named scope below takes the next value in
	 * sequence.
	 */
	public static final int VARIABLE_EVENT = 0x64;
	public static final int APPLICATION_VARIABLE_EVENT = 0x65;
	public static final int CGI_VARIABLE_EVENT = 0x66;
	public static final int CLIENT_VARIABLE_EVENT = 0x67;
	public static final int COOKIE_VARIABLE_EVENT = 0x68;
	public static final int FORM_VARIABLE_EVENT = 0x69;
	public static final int REQUEST_VARIABLE_EVENT = 0x6A;
	public static final int SERVER_VARIABLE_EVENT = 0x6B;
	public static final int SESSION_VARIABLE_EVENT = 0x6C;
	public static final int URL_VARIABLE_EVENT = 0x6D;
	/**
	 * HTTP_EVENT is 0xC8 (200), apart from both the 0x1 and the 0x63 blocks.
	 */
	public static final int HTTP_EVENT = 0xC8;
	/**
	 * Labels pair with codes by name, not by declaration order. ORM_SQL_QUERY_EVENT_LABEL appears
	 * right after SqlQuery here, although its code is the last in its block.
	 */
	public static final String TEMPLATE_EVENT_LABEL = "Template";
	public static final String EXECUTION_TIME_EVENT_LABEL = "ExecutionTime";
	public static final String DATABASE_EVENT_LABEL = "Database";
	public static final String SQL_QUERY_EVENT_LABEL = "SqlQuery";
	public static final String ORM_SQL_QUERY_EVENT_LABEL = "ORMSqlQuery";
	public static final String OBJECT_QUERY_EVENT_LABEL = "ObjectQuery";
	public static final String STORED_PROC_EVENT_LABEL = "StoredProcedure";
	public static final String TRACE_EVENT_LABEL = "Trace";
	public static final String EXCEPTION_EVENT_LABEL = "Exception";
	public static final String UNEXPECTED_EXCEPTION_EVENT_LABEL = "Unexpected";
	public static final String LOCKING_WARNING_EVENT_LABEL = "LockWarning";
	public static final String LOCKING_CREATE_EVENT_LABEL = "LockCreate";
	public static final String LOCKING_ACQUIRE_EVENT_LABEL = "LockAcquire";
	public static final String LOCKING_RELEASE_EVENT_LABEL = "LockRelease";
	public static final String USER_DEFINED_EVENT_LABEL = "UserDefined";
	/**
	 * The general label is "Variables", while each scope label below ends in "Var". A match must
	 * use the exact strings.
	 */
	public static final String VARIABLE_EVENT_LABEL = "Variables";
	public static final String APPLICATION_VARIABLE_EVENT_LABEL = "ApplicationVar";
	public static final String CGI_VARIABLE_EVENT_LABEL = "CGIVar";
	public static final String CLIENT_VARIABLE_EVENT_LABEL = "ClientVar";
	public static final String COOKIE_VARIABLE_EVENT_LABEL = "CookieVar";
	public static final String FORM_VARIABLE_EVENT_LABEL = "FormVar";
	public static final String REQUEST_VARIABLE_EVENT_LABEL = "RequestVar";
	public static final String SERVER_VARIABLE_EVENT_LABEL = "ServerVar";
	public static final String SESSION_VARIABLE_EVENT_LABEL = "SessionVar";
	public static final String URL_VARIABLE_EVENT_LABEL = "URLVar";
	public static final String HTTP_EVENT_LABEL = "Http";
	
	
	/**
	 * Debugger types
	 */
	public static final int CFML_DEBUGGER = 1;
	/**
	 * Debugger ids are numbered apart from the event codes. CFML_DEBUGGER equals TEMPLATE_EVENT
	 * (1), and AMF_DEBUGGER equals EXECUTION_TIME_EVENT (2), so passing the wrong constant to an
	 * int parameter compiles without complaint.
	 */
	public static final int AMF_DEBUGGER = 2;
		
	/**
	 * Returns the low-level implementation of the Debugger
	 */
	public Debugger getDebugger();

	/**
	 * Resets (flush) the specified debugger's internal buffers/data structures
	 * @param debuggerId
	 * @see #CFML_DEBUGGER
	 * @see #AMF_DEBUGGER
	 */
	public void reset ( int debuggerId );
	
	/**
	 * Resets (flush) the debugger's internal buffers/data structures
	 */
	public void reset ( );
	
	/**
	 * Returns the time at which the debugger started (ms)
	 */
	public long getDebuggerStartTime();
	
	/**
	 * Returns the settings of the debugger
	 */
	public Map getSettings();
	
	/**
	 * Returns the template for debugging (cfm)
	 */
	public String getDebugTemplate();
	
	/**
	 * Returns the XML template for debugging
	 */
	public String getXMLTemplate();
	
	/**
	 * Returns the IP Addresses of clients that can view debugging information
	 */
	public Map getIplist();
	
	/**
	 * Returns if debugging output should be displayed to the end-user
	 */
	public boolean getShowdebug();
	
	/**
	 * Specifies if debugging information should be displayed to end-users (does not disable debugger service)
	 */
	public void setShowdebug(boolean mode);
	
	/**
	 * Indicates whether debug output will be sent back to the client for granular Ajax requests
	 */
	public boolean isAjaxDebugEnabled();
	
	/**
	 * Indicates whether debug output should be sent back to the client for granular Ajax requests
	 */
	public void setAjaxDebugEnabled(boolean mode);
	
	/**
	 * Returns true if the manual debugging (profiling) output is enabled
	 */
	public boolean isEnabled();
	
	/**
	 * Enables or disables the manual debugging output
	 */
	public void setEnabled(boolean debugging);
	
	/**
	 * Returns true if client debugging is enabled
	 */
	public boolean isRobustEnabled();
	
	public boolean isRobustEnabledInAdministrator();
	
	/**
	 * Enables or disables client debugging
	 */
	public void setRobustEnabled(boolean debugging);
	
	/**
	 * Returns true if a value is set to be displayed
	 */
	public boolean check(String type);
	
	/**
	 * Returns true if the event logging is enabled
	 */
	public boolean check(int eventcode);
	
	/**
	 * Returns true if the specified IP address is allowed to receive debugging output
	 */
	public boolean isValidIP(String ip);
	
	/**
	 * Returns if the specified IP address is allowed to receive debugging output only in application.cfc
	 */
	public Boolean isValidIPInAppSetting(String ip);
	
	/**
	 * Returns true if the output should indicate that a template has completed
	 */
	public boolean isTimerEnabled();
	
	/**
	 * Returns true if a Flash form compile error should be displayed
	 */
	public boolean isFlashFormCompileErrorsEnabled();
	
	/**
	 * Returns true if the ColdFusion line-debugger is enabled
	 */
	public boolean isLineDebuggerEnabled();
	
	/**
	 * Sets the ColdFusion line-debugger enablement status
	 */
	public void setLineDebuggerEnabled(boolean debugging) throws ServiceException;
	
	/**
	 * Returns the TCP/IP port used by line-debugger
	 */
	public int getLineDebuggerPort() throws ServiceException;
	
	/**
	 * Sets the TCP/IP port of line-debugger
	 */
	public void setLineDebuggerPort(int port) throws ServiceException;
	
	/**
	 * Returns the maximum number of ColdFusion debugging clients that can attach to the server
	 */
	public int getMaxDebuggingSessions();
	
	/**
	 * Sets the maximum number of ColdFusion debugging clients that can attach
	 */
	public void setMaxDebuggingSessions(int count);
	
	/**
	 * Stops the ColdFusion line-debugger if running
	 */
	public void stopLineDebugger();
	
	/**
	 * Indicates if the ColdFusion line-debugger currently is running
	 */
	public boolean isLineDebuggerRunning();

	/**
	 * Start the debugger.
	 *
	 * @throws coldfusion.server.ServiceException the exception
	 */
	public void startDebugger() throws ServiceException;

	/**
	 * Restart the debugger.
	 */
	public void restartDebugger() throws ServiceException;

	/**
	 * Retrieve settings related to Line debugger
	 */
	public Map getLineDebugSettings();
}
