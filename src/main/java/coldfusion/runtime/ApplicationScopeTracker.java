package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.validation.UnnamedApplicationException;
import coldfusion.vfs.VFSFileSystemOptionFactory;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * Application scope tracker. This class maintains the master table mapping
 * keys(application name) and values (application scope object) The application
 * scope object will also be stored in ServletContext object.
 */

public final class ApplicationScopeTracker
{

    private static ConcurrentHashMap<String,ApplicationScope> mApplications;

    private static AppCleanUpAgent mAppCleanUpAgent;

    private static SchedulerService mScheduler;

    private static int mSweepInterval = 60000; // check every minute

    static
    {
        mApplications = new ConcurrentHashMap<String,ApplicationScope>();
        mAppCleanUpAgent = new AppCleanUpAgent();
        try
        {
            mScheduler = ServiceFactory.getSchedulerService();
            // The first sweep runs one interval after the class loads. A second agent, run at
            // shutdown, removes every application regardless of expiry.
            mScheduler.schedule(mAppCleanUpAgent, System.currentTimeMillis()
                    + mSweepInterval);
            mScheduler.scheduleForShutDown(new AppCleanUpAgent(true));
        }
        catch (Exception ex)
        {
        }
    }

    public static ApplicationScope getApplicationScope(String AppName)
    {
        // Any successful lookup marks the application as no longer new.
        ApplicationScope App = mApplications.get(AppName);
        if (App != null)
            App.setIsNew(false);
        return App;
    }

    public static ApplicationScope createApplication(String AppName,
            ServletContext context)
    {
        // A blank name is refused only when unnamed applications are disabled on the server.
        if (AppName == null || AppName.trim().equals(""))
        {
            RuntimeService runtimeSvc = ServiceFactory
                    .getRuntimeService();
            if (runtimeSvc.isDisableUnnamedApplication())
                throw new UnnamedApplicationException();
        }
        ApplicationScope App = new ApplicationScope(context, AppName);
        App.setIsNew(true);
        // An existing application with the same name is replaced without being cleaned up.
        mApplications.put(AppName, App);
        return App;
    }

    private static void cleanUp()
    {
        try
        {
            // The keys are copied first, so the sweep walks a fixed list while applications come
            // and go.
            Object[] keys = ((AbstractMap) mApplications).keySet().toArray();

            for (int i = 0; i < keys.length; i++)
            {

                String key = (String)keys[i];
                try
                {
                    ApplicationScope app = mApplications
                            .get(key);
                    if (app != null && app.expired())
                    {
                        synchronized (mApplications)
                        {
                            // Expiry is checked again under the lock, because a request may have
                            // touched the application since the unlocked check.
                            if (app.expired())
                            {
                                fireBeforeApplicationStop(app);
                                VFSFileSystemOptionFactory.cleanRAMFileSystem(app.getName());
                                try
                                {
                                    app.cleanup();
                                }
                                finally
                                {
                                    // Removal is in finally, so the application leaves the table
                                    // even if cleanup throws. Only this expired instance is
                                    // removed, not a newer one under the same name, and its
                                    // onApplicationEnd runs after removal; when a request stopped
                                    // it meanwhile, that request ended it.
                                    if (mApplications.remove(key, app))
                                        fireOnApplicationEnd(app);
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
        finally
        {
            // The next sweep is always scheduled one interval after this one ends, even if the
            // sweep failed.
            mScheduler.schedule(mAppCleanUpAgent, System.currentTimeMillis()
                + mSweepInterval);
        }
    }
    
    private static void invokeOnApplicationEnd(  ApplicationScope app )
    {
        AppEventInvoker invoker = app.getEventInvoker();
        if ( invoker == null )
            return;
        try
        {
            try
            {                   
                invoker.onApplicationEnd(new  Object[]{app});
            }
            //need to stop the application although eventhandler crashes
            catch (EventHandlerException ex)
            {                   
                // Handler failures are passed to onError so the application still stops. Failures
                // in onError itself are dropped.
                invoker.onError(new Object[]{ex,ex.name});
            }
            catch ( Throwable te )
            {                   
                invoker.onError( new Object[]{te} );
            }
        }
        catch ( Throwable tex )
        {               
        }
    }

    /**
     * Remove the given application from the table and clean up its resources,
     * regardless of the expiration time.
     */
    public static void cleanUp(ApplicationScope appScope)
    {
        // Unlike the sweep, this ignores expiry. The RAM file system and cache manager are cleared
        // even when the name is not in the table.
        String appName = appScope.getName();

        // Clean the RAM file system for the application
        VFSFileSystemOptionFactory.cleanRAMFileSystem(appName);

        //Clean the associated application cache
        GenericCacheFactory.stopCacheManager(appName);

        // The scope is removed before its end events fire, so new lookups no longer find it during
        // teardown.
        ApplicationScope app = mApplications.remove(appName);
        if (app != null)
        {
            fireBeforeApplicationStop(app);
            app.cleanup();
            fireOnApplicationEnd(app);
        }
    }

    /**
     * Called by AppCleanUpAgent remove all application objects from the table
     * regardless of the expiration time.
     */
    public static void forceCleanUp()
    {
        Enumeration e = mApplications.keys();
        while (e.hasMoreElements())
        {
            String k = (String) e.nextElement();
            ApplicationScope app = mApplications
                    .get(k);
            ApplicationScopeTracker.cleanUp(app);
        }
    }

    /**
     * Return the enumeration of application keys.
     */
    public static Enumeration getApplicationKeys()
    {
        return mApplications.keys();
    }
    
    public static void stopApplication(String appName) {
    	// This lookup also clears the application's "new" flag.
    	ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
    	if (appScope == null)
    		throw new ApplicationNotFoundException( appName );
    			
	    ApplicationScopeTracker.cleanUp(appScope);
    }

    /**
     * Used by the ApplicationScopeTracker to perform periodic sweeps to clean
     * up stale values in the table.
     */
    static final class AppCleanUpAgent implements Runnable
    {
        // By default AppCleanUpAgent will sweep expired application and clean them
        private boolean mVMShutDown = false;

        public AppCleanUpAgent()
        {
        }

        public AppCleanUpAgent(boolean vmdown)
        {
            mVMShutDown = vmdown;
        }

        public void run()
        {
            // The shutdown agent removes everything. The periodic agent removes only expired
            // applications.
            if (mVMShutDown)
                ApplicationScopeTracker.forceCleanUp();
            else
                ApplicationScopeTracker.cleanUp();
        }
    }
    private static void fireBeforeApplicationStop(ApplicationScope appScope)
    {
    	List<ApplicationEventListener>  listeners = EventListeners.getApplicationEventListeners();    	
    	if (listeners == null)
    		return;
		for (ApplicationEventListener listener : listeners)
		{			
			try
			{
				// A failing listener is ignored, so the remaining listeners still run.
				listener.beforeApplicationStop(appScope);
			}
			catch (Throwable th)
			{
			
			}    		
		}
    }    
    private static void fireOnApplicationEnd(ApplicationScope appScope)
    {
    	// The application's own onApplicationEnd handler runs before the registered listeners are
    	// told.
    	invokeOnApplicationEnd(appScope);
    	List<ApplicationEventListener> listeners = EventListeners.getApplicationEventListeners();    	

    	if (listeners == null)
    	    return;
		for (ApplicationEventListener listener : listeners)
		{			
			try
			{
				listener.onApplicationStop(appScope);
			}
			catch (Throwable th)
			{
			
			}    		
		}
    }
    public static class ApplicationNotFoundException extends ApplicationException {
    	public String appName;
    	
    	public ApplicationNotFoundException( String appName ) {
    		this.appName = appName;
    	}
    }
}
