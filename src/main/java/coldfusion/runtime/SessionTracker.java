/*
 * Keeps one process-wide pool of session scopes, keyed first by a session key (cfid_cftoken, the
 * servlet session id, or an event session id) and then by application name. The getSession and
 * createSession factories look scopes up in the pool or register new ones there. A scheduled agent
 * sweeps the pool every mSweepInterval ms: it removes expired scopes under the pool lock,
 * reschedules itself, and only then runs onSessionEnd handlers. Tracker ids have the form
 * appName_key, and getKeyPartFromTracker strips the appName_ prefix back off. updateSessionScope
 * moves a key's scopes to a new key, while the count and listing helpers walk the pool without
 * holding its lock.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.security.SecurityUtils;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class SessionTracker {

    private final static  String CFTOKEN = "cftoken";
    private final static  String CFID = "cfid";
	private final static  String SESSIONID = "sessionid";
    private final static  String URLTOKEN = "urltoken";
    private final static  String EQUAL = "=";
    private final static  String AMP = "&";

    private static final char UNDERSCORE = '_';

    private static SessionCleanUpAgent mSessionCleanUpAgent;
    private static SchedulerService mScheduler;
    /**
     * Read when the class loads and again at each reschedule, so a change takes effect from the
     * next sweep; 1000 * 10 is 10,000 ms.
     */
    public static int mSweepInterval = 1000 * 10;    // 10 sec

	// session key -> (application name -> session scope)
	private static Hashtable<String, Hashtable<String, Object>> mSessionPool = new Hashtable<String, Hashtable<String ,Object>>();
    /**
     * Told the application name and session id each time a scope is removed by the sweep, by
     * invalidation or by a cleanUp overload that finds the scope.
     */
    private static SessionMemoryMonitor mSessionMemoryMonitor;

	static {
		// Runs once when the class loads and queues the first sweep 10 seconds ahead; after that,
		// each sweep schedules the next one itself.
		mSessionCleanUpAgent = new SessionCleanUpAgent();

		mScheduler = ServiceFactory.getSchedulerService();
		mScheduler.schedule(mSessionCleanUpAgent,
                System.currentTimeMillis() + mSweepInterval);
        mSessionMemoryMonitor = ServiceFactory.getMonitoringService().getMemoryMonitor().getSessionMemoryMonitor();
	}


	/**
	 * Outer pool key for cfid/cftoken sessions, e.g. cfid "100" and cftoken "abc" give "100_abc".
	 */
	private static final String getSessionKey(final String cfid, final String cftoken) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(cfid);
		buffer.append(UNDERSCORE);
		buffer.append(cftoken);
		return buffer.toString();
     }

	/**
	 * E.g. appName "myApp", cfid "100", cftoken "abc" give "myApp_100_abc";
	 * getKeyPartFromTracker("myApp", that) returns "100_abc".
	 */
	protected static final String getSessionTrackerId(final String appName, final String cfid, final String cftoken) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(appName);
		buffer.append(UNDERSCORE);
		buffer.append(cfid);
		buffer.append(UNDERSCORE);
		buffer.append(cftoken);
		return buffer.toString();
     }

	/**
	 * Used for servlet and event sessions, where the outer key is the session id itself: "myApp"
	 * plus "S1" gives "myApp_S1".
	 */
	protected static final String getSessionTrackerId(final String appName, final String sessionid) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(appName);
		buffer.append(UNDERSCORE);
		buffer.append(sessionid);
		return buffer.toString();
     }

	//Factory Methods
	public static SessionScope getSession(final String appName, final String cfid, final String cftoken)
    {
		// Returns null when no scope is stored for this key and application; a found scope is
		// marked as not new.
		final String key = getSessionKey(cfid, cftoken);
		final SessionScope retval = getSessionScope(appName, key);

		if (retval != null)
			retval.setIsNew(false);
		return retval;
	}

   /**
    * Any scope already stored for the same application and key is replaced, because
    * setSessionScope overwrites the entry.
    */
   public static SessionScope createSession(final String appName, final String cfid, final String cftoken) {
	   final String trackerId = getSessionTrackerId(appName, cfid, cftoken);
	   final String key = getSessionKey(cfid, cftoken);
	   final SessionScope s = new MemorySessionScope(appName);
	   s.setTrackerSessionId(trackerId);
	   s.setIsNew(true);
	   setSessionScope(appName, key, s);
	   return s;
    }

	/**
	 * The outer key is the servlet session id. For a named application, a stub held in the
	 * HttpSession attribute named after the application takes precedence over the pool: its scope
	 * is reattached to this session and re-registered, and without a stub the pool lookup
	 * (possibly null) is returned. For an empty name, a new NoNameJ2eeSessionScope is always built
	 * and registered, so the pool value is discarded.
	 */
	public static SessionScope getSession(final HttpSession session, final String appName)
    {
		final String key = session.getId();
        final String trackerId = getSessionTrackerId(appName, key);
		SessionScope sScope = getSessionScope(appName, key);

        if (appName.length() != 0) {
			J2eeSessionScopeStub scopeStub = (J2eeSessionScopeStub) session.getAttribute(appName);
			if (scopeStub != null) {
				sScope = (SessionScope) scopeStub.getJ2eeSessionScope();
				((J2eeSessionScope)sScope).setJ2eeSessionScopeStub(scopeStub);
				sScope.setTrackerSessionId(trackerId);
				((J2eeSessionScope)sScope).setHttpServletSession(session);
				setSessionScope(appName, key, sScope);
			}
		}
		else{
			// A scope is never null on this path, so with an empty application name this method
			// never returns null.
			sScope = new NoNameJ2eeSessionScope(session);
			sScope.setTrackerSessionId(trackerId);
			setSessionScope(appName, key, sScope);
		}

		if (sScope != null)
			sScope.setIsNew(false);
		return sScope;
	}

	/**
	 * Same keying as the lookup above: a J2eeSessionScope for a named application, a
	 * NoNameJ2eeSessionScope for an empty name, stored under the servlet session id.
	 */
	public static SessionScope createSession(final HttpSession session, final String appName)
    {
		SessionScope s = null;
        if (appName.length() != 0) {
			s = new J2eeSessionScope(session, appName);
		}else {
			s = new NoNameJ2eeSessionScope(session);
	    }
		s.setIsNew(true);
		final String key = session.getId();
		final String trackerId = getSessionTrackerId(appName, session.getId());
		s.setTrackerSessionId(trackerId);
		setSessionScope(appName, key, s);
		return s;
	}

	public static SessionScope getSession(final String appName, final String sessionid) {

		// Event sessions use the given session id directly as the outer key, with no cfid/cftoken
		// joining.
		final SessionScope retval = getSessionScope(appName, sessionid);
		if (retval != null)
			retval.setIsNew(false);
		return retval;
	}

	public static SessionScope createSession(final String appName, final String sessionid) {
		final String trackerId = getSessionTrackerId(appName, sessionid);
		// The id is stored on the scope as well, so later lookups by getSessionId report it.
		final SessionScope s = new EventSessionScope(appName);
		s.setIsNew(true);
		((EventSessionScope) s).setSessionId(sessionid);
		s.setTrackerSessionId(trackerId);
		setSessionScope(appName, sessionid, s);
		return s;
	}

	public static AppSessionCollection getSessionCollection(final String appName){
		// The collection gets a new table of this application's scopes, keyed by tracker id, built
		// at call time.
		return new AppSessionCollection(appName, getAppSessions(appName));
	}

	/**
	 * A single instance is shared; each run performs one sweep, and that sweep schedules the same
	 * instance again.
	 */
	final static class SessionCleanUpAgent implements Runnable {
		public SessionCleanUpAgent() {
		}

		@Override
		public void run() {
			cleanUp();
		}
	}

	/**
	 * Takes a snapshot of the outer keys and drops tables that are already empty. For each scope
	 * that reports expired, it looks up the application's event invoker without the lock, then
	 * re-checks and removes the scope while holding the pool lock. onSessionEnd calls are queued
	 * and run only after the loop and the reschedule, so handlers never run while the pool lock is
	 * held.
	 */
	private static void cleanUp() {
		String sessionKey = null, key = null;
		String appName = null, sessionId = null;
		Object[] sessionKeys = null, keys = null;
		Hashtable<String ,Object> appSessions = null;
		AppEventInvoker appSessionInvoker = null;
		SessionScope s = null;
		Scope scope = null;

		final ArrayList<EndEventArgs> endEvents = new ArrayList<EndEventArgs>();

	    try{
			// An array snapshot lets requests add or remove keys during the sweep without breaking
			// the iteration.
			sessionKeys = mSessionPool.keySet().toArray();
			for (int i = 0; i < sessionKeys.length; i++) {

				sessionKey = (String)sessionKeys[i];
				appSessions = mSessionPool.get( sessionKey );
				// A request may have removed the key since the snapshot.
				if (appSessions == null)
					continue;

				synchronized ( mSessionPool  ) {
					// The empty check and the removal happen under the lock that setSessionScope
					// also holds, so a scope being stored under this key cannot land in a table
					// that is dropped at that moment.
					if (appSessions.isEmpty()) {
						mSessionPool.remove(sessionKey);
						continue;
					}
				}

				keys = appSessions.keySet().toArray();
				for (int j = 0; j < keys.length; j++) {
					key = (String)keys[j];
					try
					{
	                    s = (SessionScope) appSessions.get(key);

						if (s != null && s.expired()) {
							// No-name scopes are looked up under the empty application name, which
							// matches the key they are stored under.
							appName = (s instanceof coldfusion.runtime.NoNameJ2eeSessionScope) ? "" : s.getAppName() ;
                            sessionId = s.getSessionId();
							scope = ApplicationScopeTracker.getApplicationScope(appName);
							appSessionInvoker = null;
							if( scope != null && scope instanceof ApplicationScope )
								appSessionInvoker = ((ApplicationScope)scope).getEventInvoker();


							synchronized (  mSessionPool  )	{
								// The first expiry check ran without the lock, so the scope is
								// removed only if it still reports expired once the lock is held.
								if (s.expired()) // re-check under the lock
								{
									try {
										s.CleanUp();
									} finally {
										// Removal sits in finally so the entry leaves the pool
										// even if CleanUp throws. A null result means another
										// thread already removed it, and then no end event is
										// queued.
										s = (SessionScope) appSessions.remove(key);
									}

									if (s != null) {
										if (appSessionInvoker != null) {
											endEvents.add(new EndEventArgs(s,appSessionInvoker, scope));
										}
									}
								}
								else
								{
									// Clearing s keeps the monitor from being notified for a scope
									// this sweep did not remove.
									s = null;
								}
							}

                            if (s != null && s.expired()) {
                                mSessionMemoryMonitor.onSessionExpired(appName,sessionId);
                            }

						}

					}
					catch (Exception ex)
					{
						// An exception from one entry is dropped so the sweep moves on to the
						// remaining entries and keys.
						;
					}
				}
			}
		}
		finally
		{
			// Placed in finally so the next sweep is queued even if the loop throws; without it,
			// cleanup would stop for good.
			mScheduler.schedule(mSessionCleanUpAgent,     System.currentTimeMillis() + mSweepInterval);
		}


		// Handlers run after the lock is released and the next sweep is queued, so slow
		// onSessionEnd code cannot block requests on the pool.
		Iterator<EndEventArgs> i = endEvents.iterator();
		while (i.hasNext()) {
			EndEventArgs eArgs = i.next();
			invokeOnSessionEnd(eArgs);
		}
	}

	/**
	 * Passes the session scope and the application scope to onSessionEnd. An EventHandlerException
	 * goes to onError with its name, and any other throwable goes to onError alone. Anything
	 * thrown by onError itself is dropped, so one failing handler cannot stop the remaining queued
	 * events.
	 */
	private static void invokeOnSessionEnd(EndEventArgs eArgs)
	{
		try {
			try
			{
				eArgs.invoker.onSessionEnd(new Object[] { eArgs.sessionScope, eArgs.appScope});
			}
			catch (EventHandlerException ex)
			{
				eArgs.invoker.onError(new Object[] {ex, ex.name});
			}
			catch (Throwable te)
			{
				eArgs.invoker.onError(new Object[] {te});
			}
		}
		catch (Throwable tex)
		{
			;
		}
	}

  	/**
  	 * Works on the current request's SESSION scope and throws, after logging a warning, when that
  	 * scope is missing or is not a SessionScope. It removes the scope from the pool, runs
  	 * onSessionEnd synchronously in this request, and only then clears the scope's contents, so
  	 * the handler still sees the session data.
  	 */
  	public static void sessionInvalidate(){
		final Scope s = (Scope) FusionContext.getCurrent().hiddenScope.get("SESSION");

		if (s == null || ( s != null && ( ! (s instanceof SessionScope)))) {
			CFLogs.APPLICATION_LOG.warn(RB.getString(SessionTracker.class, "NoSession"));
			throw new SecurityUtils.SessionManipulationException();
		}


		final SessionScope session = (SessionScope) s;
		if (session != null ) {
			final String appName = session.getAppName();
			final String trackerIdKey =  session.getTrackerSessionId();
			// E.g. appName "myApp" and tracker id "myApp_100_abc" give the outer key "100_abc".
			final String  key = getKeyPartFromTracker(appName, trackerIdKey);
			cleanUp(appName, key, session);
			final Scope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			AppEventInvoker appSessionInvoker = null;
			if( appScope != null && appScope instanceof ApplicationScope )
				appSessionInvoker = ((ApplicationScope)appScope).getEventInvoker();

			if (session != null && appSessionInvoker != null) {
				 invokeOnSessionEnd(new EndEventArgs(session,appSessionInvoker, appScope));
			}

			//clean sessionscope content
			session.mTable.clear();
		}
		return ;
	}

	/**
	 * Rebuilds the cfid_cftoken outer key, as createSession does for this kind of session.
	 */
	protected static void cleanUp(final String appName, final String cfid, final String cftoken) {
		final String  key = getSessionKey(cfid, cftoken);
		cleanUpInternal(appName, key);
	}

	/**
	 * Servlet sessions are stored under the HttpSession id.
	 */
	protected static void cleanUp(final HttpSession httpSession, final String appName) {
		final String  key = httpSession.getId();
		cleanUpInternal(appName, key);
	}

	protected static void cleanUp(final String appName, final String sessionId) {
		cleanUpInternal(appName, sessionId);
	}

	/**
	 * Calls CleanUp on the scope passed in, not on the scope found in the pool, and notifies the
	 * monitor even when no table exists for the key.
	 */
	private static void cleanUp(final String appName, final String key, final SessionScope session) {
        String sessionId = session.getSessionId();
		session.CleanUp();
		Hashtable<String, Object> sessions = mSessionPool.get(key);
		if (sessions != null) {
			synchronized (sessions) {
				sessions.remove(appName);
			}

			// An outer entry is dropped once its last application scope is gone, so sessionExists
			// and the sweep do not see empty tables.
			if (sessions.isEmpty()) {
				synchronized (mSessionPool) {
					mSessionPool.remove(key);
				}
			}
		}
        mSessionMemoryMonitor.onSessionExpired(appName, sessionId);
	}

    /**
     * CleanUp and the monitor notification happen only when a scope is stored for this
     * application, but the entry and any empty table are removed either way.
     */
    private static void cleanUpInternal(final String appName, final String key) {
		Hashtable<String, Object> keySessions = mSessionPool.get(key);
		if (keySessions != null ) {
			final SessionScope session = (SessionScope) keySessions.get(appName);
			if (session != null) {
                String sessionId = session.getSessionId();
				session.CleanUp();
                mSessionMemoryMonitor.onSessionExpired(appName, sessionId);
			}

			synchronized (keySessions) {
				keySessions.remove(appName);
			}

			if (keySessions.isEmpty()) {
				synchronized (mSessionPool) {
					mSessionPool.remove(key);
				}
			}
		}
	}

	/**
	 * Holds what a deferred onSessionEnd call needs, so the sweep can run handlers after leaving
	 * the loop.
	 */
	static class EndEventArgs {
		SessionScope sessionScope;
		AppEventInvoker invoker;
		Scope appScope;

		EndEventArgs(final SessionScope s, final AppEventInvoker i, final Scope p){
			sessionScope = s;
			invoker = i;
			appScope = p;
		}
	}

	/**
	 * Replaces any scope already stored for this application under the key; putting an existing
	 * table back into the pool changes nothing.
	 */
	private static void setSessionScope(final String appName, final String key, final SessionScope s)
	{
		// Under the pool lock, so applications storing their first scopes under one key at the
		// same time share one table.
		synchronized (mSessionPool) {
			Hashtable<String, Object> keySessions = mSessionPool.get(key);
			if (keySessions == null) {
				keySessions = new Hashtable<String, Object>();
			}

			keySessions.put(appName, s);
			mSessionPool.put(key, keySessions);
		}
	}

	private static SessionScope getSessionScope(final String appName, final String key)
	{
		// Takes no lock of its own; each Hashtable call is synchronized on its own.
		final Hashtable<String, Object> keySessions = mSessionPool.get(key);
		if (keySessions != null )
			return (SessionScope)keySessions.get(appName);
		return null;
	}

    /**
     * E.g. app "myApp", old tracker "myApp_100_abc" and new tracker "myApp_200_xyz" give old key
     * "100_abc" and new key "200_xyz". scopeObj is put into the old table (or a new one). Every
     * scope in that table gets tracker id "<its app>_200_xyz" and has its cfid, cftoken, sessionid
     * and urltoken values rewritten. The table is then moved from the old key to the new one.
     */
    protected static void updateSessionScope(final String appName, final String oldTrackerKey, final String newTrackerKey, final String m_cfid, final String m_cftoken, final SessionScope scopeObj){

        final String oldKeyPartFromTracker = getKeyPartFromTracker(appName, oldTrackerKey);
        final String newKeyPartFromTracker = getKeyPartFromTracker(appName,newTrackerKey);
        Hashtable<String, Object> keySessions = mSessionPool.get(oldKeyPartFromTracker);
        if (keySessions == null) {
			keySessions = new Hashtable<String, Object>();
		}
		keySessions.put(appName, scopeObj);
		Set<String> keys = keySessions.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()){
			final Object scope = keySessions.get(iter.next());
			if(scope != null && scope instanceof SessionScope)
			{
				final SessionScope s = (SessionScope) scope;
                s.setTrackerSessionId(s.getAppName()+UNDERSCORE+newKeyPartFromTracker);
                String oldid = (String) s.get(CFID);
                String oldtoken = (String) s.get(CFTOKEN);
                // cfid and cftoken are replaced only when both are already present in the scope.
                if(oldid != null && oldtoken != null){
                    s.put(CFID,m_cfid);
                    s.put(CFTOKEN,m_cftoken);
                }

				String oldsessid =  (String) s.get(SESSIONID);
				// Replaces every occurrence of the old key inside sessionid, e.g. "myApp_100_abc"
				// becomes "myApp_200_xyz".
				if(oldsessid != null && oldsessid.contains(oldKeyPartFromTracker)){
					oldsessid = oldsessid.replace(oldKeyPartFromTracker, newKeyPartFromTracker);
					s.put(SESSIONID, oldsessid);
				}
                String urltoken =(String) s.get(URLTOKEN);
                if (urltoken != null){
                    // The limit of 3 keeps everything after the second '&' in tokens[2]. The code
                    // expects at least one '&', and expects each of the first two parts to be
                    // name=value.
                    String[] tokens = urltoken.split(AMP,3);
                    if(tokens != null && tokens[0] != null && tokens[1] != null){
                        String[] idt = tokens[0].split(EQUAL);
                        idt[1] = m_cfid;
                        // Only the names are kept, e.g. "CFID=100&CFTOKEN=abc&x=1" becomes
                        // "CFID=200&CFTOKEN=xyz&x=1".
                        tokens[0] = idt[0] + EQUAL + idt[1] ;
                        String[] tokt = tokens[1].split(EQUAL);
                        tokt[1] = m_cftoken;
                        tokens[1] = tokt[0] + EQUAL + tokt[1] ;
                        urltoken = tokens[0] + AMP + tokens[1];
                        if(tokens.length > 2 && tokens[2] != null && tokens[2].length() > 0 ){
                            urltoken = urltoken + AMP + tokens[2];
                        }
                    }
                    s.put(URLTOKEN,urltoken);
                }
				keySessions.put(s.getAppName(), s);
			}
		}

		// Removal and insertion share one lock, so the sweep and setSessionScope never see both
		// keys or neither.
		synchronized (mSessionPool) {
			 mSessionPool.remove(oldKeyPartFromTracker);
			 mSessionPool.put(newKeyPartFromTracker, keySessions);
		}
    }

    private static String getKeyPartFromTracker(String appName,  String trackerId){
        String prefix = appName + UNDERSCORE;
        // Drops the first appName.length()+1 characters without checking that they match
        // "appName_".
        return trackerId.substring(prefix.length());
    }

	/**
	 * The prefix check ignores case, e.g. app "MyApp" with session id "myapp_100_abc" returns
	 * "100_abc"; an id without the prefix is returned unchanged. A null application name is
	 * treated as "", so only a leading "_" is stripped.
	 */
	public static String extractSessionId(String appName, String sessionId) {
		String sessionIdLowerCase = sessionId.toLowerCase();
		if(appName == null) appName = "";
		String appNamelowerString = appName.toLowerCase();

		if (sessionIdLowerCase.startsWith(appNamelowerString + UNDERSCORE)) {
				sessionId = getKeyPartFromTracker(appName, sessionId);
	    }
		return sessionId;
	}


	protected static final boolean sessionExists(final String m_cfid,
			final String m_cftoken) {
		boolean sessionExists = false;
		String sessionKey = getSessionKey(m_cfid, m_cftoken);
		// True when any application has a table under cfid_cftoken, whether or not its scopes have
		// expired.
		if (mSessionPool.containsKey(sessionKey)) {
			sessionExists = true;
		}
		return sessionExists;
	}

	/**
	 * A null name gives an empty table. Otherwise the result holds each scope stored under exactly
	 * this name, across all outer keys, keyed by tracker id.
	 */
	private static Hashtable<String , Object> getAppSessions(String appName){
		Hashtable<String , Object> toReturnAppSessions = new Hashtable<String , Object>();
		if(appName == null)
			return toReturnAppSessions;

		Enumeration<String> sessionKeys = mSessionPool.keys();
		Hashtable<String, Object> appSessions;
		SessionScope session ;

       while(sessionKeys != null && sessionKeys.hasMoreElements())
	   {
		   appSessions =  mSessionPool.get(sessionKeys.nextElement());
		   if( appSessions != null && !appSessions.isEmpty() )
		    {
				session = (SessionScope) appSessions.get(appName);
				if (session != null) {
					toReturnAppSessions.put(session.getTrackerSessionId(),session);
			    }
		   }
	   }

	   return toReturnAppSessions;
	}

	public static Enumeration<String> getSessionKeys(){
		// Returns an enumeration over the live pool, not a copy.
		return mSessionPool.keys();
	}

	public static Hashtable<String, Object> getAppSessionMap(String key){
		// Returns the live inner table, or null when the key is absent.
		return mSessionPool.get(key);
	}

	/**
	 * Adds one entry for each stored scope of any application, with the appName_ prefix stripped
	 * from its session id and a null application name turned into "".
	 */
	public static Iterator<SessionKeyObject> getSessionKeyObjects(){
		List<SessionKeyObject> sessionKeyObjects = new ArrayList<SessionKeyObject>();
		// Iterate through the session Pool
		Enumeration<String> sessionKeys = mSessionPool.keys();
		Enumeration<String> appKeys ;
		Hashtable<String, Object> appSessions;
		SessionScope session ;
		while(sessionKeys != null && sessionKeys.hasMoreElements())
		{
			appSessions = mSessionPool.get(sessionKeys.nextElement());
			if(appSessions != null && !appSessions.isEmpty()){
				// Iterate through the appSession Map
				appKeys = appSessions.keys();
				while(appKeys != null && appKeys.hasMoreElements()){
					session = (SessionScope) appSessions.get(appKeys.nextElement());
					if (session != null) {
						// Create a SessionkeyObject for the extracted appName and sessionId
						String appName = session.getAppName();
						String sessionId = extractSessionId(appName,session.getSessionId());
						if(appName == null) appName = "";
						SessionKeyObject sessionKeyObj = new SessionKeyObject(appName, sessionId);
						sessionKeyObjects.add(sessionKeyObj);
					}
				}
			}
		}
		return sessionKeyObjects.iterator();
	}

	/**
	 * Counts only scopes that do not report expired, over every key and application.
	 */
	public static int getSessionCount(){
		int count = 0;
		// Iterate through the session Pool
		Enumeration<String> sessionKeys = mSessionPool.keys();
		Enumeration<String> appKeys ;
		Hashtable<String, Object> appSessions;
		SessionScope sessionScope ;
		while(sessionKeys != null && sessionKeys.hasMoreElements())
		{
			appSessions = mSessionPool.get(sessionKeys.nextElement());
			if(appSessions != null && !appSessions.isEmpty()){
				// Iterate through the appSession Map
				appKeys = appSessions.keys();
				while(appKeys != null && appKeys.hasMoreElements()){
					sessionScope = (SessionScope) appSessions.get(appKeys.nextElement());
					if ( sessionScope != null && !sessionScope.expired() )
					    count++;
				}
			}
		}
		return count;
	}

	/**
	 * 
	 * @param appName the application name, matched case-sensitively; null counts all applications
	 * @return the number of sessions of the application that have not expired
	 */
	public static int getActiveSessionCount(String appName) {

		// A null name falls back to the count over all applications.
		if (appName == null) {
			return getSessionCount();
		}

		int count = 0;
		// Iterate through the session Pool
		Enumeration<String> sessionKeys = mSessionPool.keys();
		SessionScope sessionScope;
		while (sessionKeys != null && sessionKeys.hasMoreElements()) {
			Hashtable<String, Object> appSessions = mSessionPool
					.get(sessionKeys.nextElement());
			if (appSessions != null && !appSessions.isEmpty()) {
				// Iterate through the appSession Map
				sessionScope = (SessionScope) appSessions.get(appName);
				if (sessionScope != null && !sessionScope.expired()) {
					count++;
				}
			}
		}
		return count;
	}

}
