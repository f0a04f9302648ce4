package coldfusion.runtime;

import coldfusion.compiler.CustomTagTable;
import coldfusion.monitor.memory.MemoryTrackableRoot;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.util.EnumerationIterator;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import net.sf.ehcache.Cache;

/**
 * Application scope object. The application scope object will be stored in
 * ServletContext object, under the name of the application.
 */
public final class ApplicationScope extends AbstractScope implements LockableScope, MemoryTrackableRoot, TimedScope
{

    private ServletContext mApp;

    private String mAppName; // "" means unnamed app

    private long mLastAccess; // last access, relative to 1970.1.1,GMT timezone

    private long mStartTime; // start time, relative to 1970.1.1,GMT timezone

    private long mMaxInterval; // Maximum allowed the period (in milliseconds)

    // of time since last access

    // before it is considered expired.

    protected FastHashtable mTable;

    /*
     * CFC Application Proxy object , it can be null
     */
    private AppEventInvoker mCFCProxy;

    private Map appSettingsMap;

    private boolean mIsNew = true;

    private boolean mStoreloginCredentialInSession = false;

    private String appCustomTagPaths;
    
    private String applicationPath;

    private AppClassLoaderHelper appClassLoaderHelper;
    
    private Boolean useInternalQueryCache = null;

    private ApplicationSettings appSettings;
    
    private Map appResolvedCustomTags; 
    
    //Current custom tag table for the application
    private CustomTagTable appTagTable;
    
    //CF Default query cache
    private Cache defaultQueryCache;

    private void updateAppResolvedCustomTags() {
		// The tag table is rebuilt from scratch each time, so paths dropped from the setting
		// disappear.
		appResolvedCustomTags = new FastHashtable();
		//Reset the cached tag table
		appTagTable = null;
		
		// resolve the formatted string into actual resolve tag paths
		StringTokenizer st = new StringTokenizer(appCustomTagPaths, ",");
		while (st.hasMoreTokens()) {
			String path = st.nextToken();
			if (path != null)
				appResolvedCustomTags.put(path, path);
		}
		appTagTable = new CustomTagTable(appResolvedCustomTags);
	}

    public CustomTagTable getApplicationTagTable() {
    	return appTagTable;
    }
    
    public Map getAppResolvedCustomTags() {
    	return appResolvedCustomTags;
    }
    
    /**
     * RWLocks for application scopes, keyed by application name.
     */
    private static FastHashtable scopeLocks = new FastHashtable();
    
    /**
     * Construct an application scope object.
     */
    ApplicationScope(ServletContext app, String appName)
    {
        setScopeType(7);
        mTable = new FastHashtable();
        mLastAccess = System.currentTimeMillis();
        mStartTime = System.currentTimeMillis();
        // 86400000 ms = 24 * 60 * 60 * 1000, one day.
        mMaxInterval = 86400000L; // By default, applicatoin will
        // expire after 1 day;
        mApp = app;

        // If App name not specified, it should be "", otherwise the ServerlettContext attribute name is not correct.
        if (appName != null && appName.length() > 0)
        {
            mAppName = appName;
        }
        else
            mAppName = "";

        // The variable table is published in the ServletContext under the application name. An
        // unnamed application uses the key "".
        mApp.setAttribute(mAppName, mTable);
        put("APPLICATIONNAME", mAppName);
    }

    public String getName()
    {
        return mAppName;
    }

    /**
     * Return the time in milliseconds since this application object is created.
     */
    public long getElapsedTime()
    {
        return System.currentTimeMillis() - mStartTime;
    }

    /**
     * Return the time in milliseconds since last access.
     */
    public long getTimeSinceLastAccess()
    {
        return System.currentTimeMillis() - mLastAccess;
    }

    /**
     * Return the maximum allowed the period (in milliseconds) of time since
     * last access before it is considered expired.
     */
    public long getMaxInactiveInterval()
    {
        return mMaxInterval;
    }

    protected void bind(final String name, final Object value)
    {
        mLastAccess = System.currentTimeMillis();
        // An unnamed application keeps its variables directly as ServletContext attributes,
        // sharing that namespace, and leaves mTable unused. Named applications use mTable. Every
        // bind, unbind and resolve pushes expiry back.
        if (mAppName.equalsIgnoreCase(""))
            mApp.setAttribute(name, value);
        else
            mTable.put(name, value);
    }

    protected void unbind(final String name)
    {
        mLastAccess = System.currentTimeMillis();
        if (mAppName.equalsIgnoreCase(""))
            mApp.removeAttribute(name);
        else
            mTable.remove(name);
    }

    protected Object resolve(final String name)
    {

        mLastAccess = System.currentTimeMillis();

        if (mAppName.equalsIgnoreCase(""))
            return mApp.getAttribute(name);
        else
            return mTable.get(name);
    }

    // READS A VALUE WITHOUT UPDATING THE LASTACCESS TIME
    public Object getValueWIthoutChange(String name)
    {
        // Unlike resolve, this does not touch mLastAccess, so reading through it does not keep the
        // application alive.
        if (mAppName.equalsIgnoreCase(""))
            return mApp.getAttribute(name);
        else
            return mTable.get(name);
    }

    // USEFUL FOR UPDATING THE LASTACCESS TIME
    public void setLastAccess()
    {
        mLastAccess = System.currentTimeMillis();
    }

    public void setStoreloginCredentialInSession(boolean flag)
    {
        mStoreloginCredentialInSession = flag;
    }

    public boolean getStoreloginCredentialInSession()
    {
        return mStoreloginCredentialInSession;
    }

    public Iterator getNames()
    {
        if (mAppName.equalsIgnoreCase(""))
            return new EnumerationIterator(mApp.getAttributeNames());
        else
            return mTable.keySet().iterator();
    }
    
    public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public boolean expired()
    {
        // The comparison is strict: an application idle for exactly mMaxInterval has not expired
        // yet.
        if (System.currentTimeMillis() - mLastAccess > mMaxInterval) // mLastAccess and mMaxInterval must be initialized in every place they are used
            return true;
        return false;
    }

    /**
     * SetMaxInactiveInterval
     */
    public void SetMaxInactiveInterval(long max)
    {
        // The argument is in seconds. For example, 3600 becomes 3,600,000 ms.
        mMaxInterval = max * 1000;
    }

    void setApplicationSettings(Map settings)
    {
        appSettingsMap = settings;
        appSettings = new ApplicationSettings(settings);
    }

    public Map getApplicationSettingsMap()
    {
        return appSettingsMap;
    }
    
    public ApplicationSettings getApplicationSettings() {
        return appSettings;
    }

    public void setApplicationCustomTagPaths(String custom_tag_paths)
    {
    	// The comparison ignores case, so a setting that changes only in case does not rebuild the
    	// tag table.
    	if (appCustomTagPaths == null || !appCustomTagPaths.equalsIgnoreCase(custom_tag_paths)) {
    		appCustomTagPaths = custom_tag_paths;
    		updateAppResolvedCustomTags();
    	}
    }

    /**
     * Returns whether or not this application is new or old.
     */
    public boolean isNew()
    {
        return mIsNew;
    }

    /**
     * Set the status whether this application is new or old.
     */
    public void setIsNew(boolean status)
    {
        mIsNew = status;
    }

    /**
     * Set the EventInvoket reference for CFC Application Proxy.
     */
    public void setEventInvoker(AppEventInvoker proxy)
    {
        mCFCProxy = proxy;
        // The proxy must not be null, since it is dereferenced right away.
        mCFCProxy.setmAppName(mAppName);
    }

    /**
     * Return the EventInvoket reference for CFC Application Proxy.
     */
    public AppEventInvoker getEventInvoker()
    {
        return mCFCProxy;
    }

    public void cleanup()
    {
    	// The class loader helper is released on every cleanup. The ServletContext entry is
    	// removed only once the application has expired.
    	if (appClassLoaderHelper!=null){
    		appClassLoaderHelper.release();
    	}
        if (expired())
        {
            mApp.removeAttribute(mAppName);
        }
    }

    private boolean isInited = false;

    public void setIsInited(boolean isInited)
    {
        this.isInited = isInited;
    }

    public boolean isInited()
    {
        return isInited;
    }
    
    public AppClassLoaderHelper getAppClassLoaderHelper(){
    	return this.appClassLoaderHelper;
    }
    
    public void setAppClassLoaderHelper(AppClassLoaderHelper appClassLoaderHelper){
    	this.appClassLoaderHelper=appClassLoaderHelper;
    }

	@Override
	public RWLock getLock() {
		RWLock result;
		
		//Lock over the synch var (exclusive access to the FH of locks)
		synchronized(scopeLocks) {
			//See if we have a RWLock for this App scope yet
			result = (RWLock) scopeLocks.get(mAppName);
			if (result == null ) {
				//First time we've asked for this lock, go ahead and create it 
				//(Lock creations is safe as we are inside the synch block
				result = new RWLock();
				scopeLocks.put(mAppName, result);
				return result;
			} 
		}
		
		//Found the lock and we didn't have to create it. Go ahead and return it.
		return result;
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is a struct snapshot, not another ApplicationScope.
		return this.cloneAsStruct();
	}

	 public MemoryTracker getMemoryTracker() {
			MemoryTracker mt = null;

			MemoryTrackerProxy mtp = getMemoryTrackerProxy();
			
			if(mtp != null)
				mt = mtp.getBuiltInMemoryTracker();
				
			return mt;
		}
	/**
	 * A file resolver.  Define here as the application knows the customtag paths
	 * and what the "app name" is.
	 */
	public File resolveTemplateName(String name, String ext) {
		File f = null;
		// Dotted names become paths with a leading slash. For example, "a.b" becomes "/a/b".
		if (name.indexOf('.') != -1) {
			name = name.replace('.', '/');
			if (name.charAt(0) != '/')
				name = '/' + name;
		}
		String origName = name;
		name = name.toLowerCase();
		
		if (appTagTable != null) {
			// The lower-cased name is tried first. On case-sensitive file systems, other than
			// Windows, the original case is tried next.
			f = appTagTable.findTemplate(name + ext);
			if (f == null && !SystemInfo.isWindows())
				f = appTagTable.findTemplate(origName + ext);
		}
		
		RuntimeService runtimeService = ServiceFactory
				.getRuntimeService();
		// On a miss, and unless trusted cache is on, a fresh table is built so that templates
		// added to the paths since the last build can be found. It replaces the cached table only
		// when the lookup succeeds.
		if (appResolvedCustomTags != null && f == null && !runtimeService.isTrustedCache()) {
			CustomTagTable newTable = new CustomTagTable(appResolvedCustomTags);
			f = newTable.findTemplate(name + ext);
			if (f == null && !SystemInfo.isWindows())
				f = newTable.findTemplate(origName + ext);
			if (f != null)
				appTagTable = newTable;
		}

		return f;
	}
	
	
	FastHashtable getAttributeMap() {
		return mTable;
	}
	
	/**
	 * Return the default ColdFusion query cache
	 */
	public Cache getDefaultQueryCache() {
		if(defaultQueryCache == null) {
			GenericCache cacheMgr = GenericCacheFactory.getCache();
			// Creation and the query-count reset run under the cache manager's monitor, so
			// applications asking at the same time do not interleave them.
			synchronized(cacheMgr) {
				if(defaultQueryCache == null) {
					defaultQueryCache = (Cache)cacheMgr.createCache("QUERY", "QUERY", null, null);
					//Make sure we enable queries
					AppHelper.setMaxQueryCount(-1,true);
				}
			}
		}
		return defaultQueryCache;		
	}
	
	public boolean useInternalQueryCache() {
		// The result is worked out once and kept. A later setApplicationSettings call does not
		// reset it.
		if (useInternalQueryCache == null){
			try{									
				if (appSettingsMap != null){
					synchronized (appSettingsMap) {
						Map cacheSettings = (Map) appSettingsMap.get("cache");
						if (cacheSettings!=null){
							Object val= cacheSettings.get("useinternalquerycache");
							if (val!=null){
								// The application's cache.useinternalquerycache setting wins. The
								// server-wide flag is used only when it is absent.
								useInternalQueryCache = Boolean.parseBoolean((String)val);
							}
						}
					}
				}
				if (useInternalQueryCache==null)
					useInternalQueryCache = AppHelper.isServerWideInternalQueryCacheEnabled();
			}catch (Exception e){
				// Any failure while reading the settings, such as a value that is not a String,
				// turns the internal query cache off.
				useInternalQueryCache = false;
			}
		}
		return useInternalQueryCache;
	}
}
