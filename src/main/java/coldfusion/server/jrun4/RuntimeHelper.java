/*
 * Reads and changes the request-thread settings of the hosting JRun server through its admin
 * MBean, and removes JRun data sources. Getters read an attribute from the WebService or
 * ProxyService MBean and cache it in a field, where -1 or null means not yet read. The
 * thread-count setters write the same attribute to both services and update the cache only if both
 * writes succeed. getAdminValue and setAdminValue look up the admin service through jndiLookup on
 * every call, and they log failures rather than throw them.
 */
package coldfusion.server.jrun4;

import coldfusion.log.CFLogs;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import java.io.File;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jrun.deployment.resource.ResourceDeployer;

import jrunx.kernel.agents.JRunAdminServiceMBean;

/**
 * The Jrun Runtime service.
 *
 */
public final class RuntimeHelper extends RuntimeServiceImpl
{
    /**
     * Cached admin values: -1 means not yet read, or that the last read failed, so the getter asks
     * JRun again.
     */
    private int maxQueued = -1;
    private int minRequests = -1;
    private int activeHandlers = -1;
    private Boolean cachePaths ;

    /**
    * Instantiate a Runtime service implementation using the given
    * configuration file for service configuration.
    *
    */
    public RuntimeHelper(File configFile, String sRootDir)
    {
        super(configFile, sRootDir);
    }

    /**
    * Load the service configuration from the configuration file.
    *
    */
    public void load() throws ServiceException
    {
        // These inherited maps are replaced with new empty ones before the inherited load runs.
        errors = new ConfigMap();
        mappings = new ConfigMap();
        applications = new ConfigMap();

        super.load();
    }

    /**
    * Store the service configuration to the configuration file.
    *
    */
    public void store() throws ServiceException
    {
        super.store();
    }

    /**
    * Returns the maximum number of active handlers from JRun.
    *
    */
    public int getActiveHandlers()
    {
        // Read only from WebService, though setActiveHandlers writes both services.
        if (activeHandlers == -1)
        {
            Object curVal = getAdminValue("ActiveHandlerThreads", "WebService");
            if (curVal != null)
                activeHandlers = ((Integer) curVal).intValue();
        }
        return activeHandlers;
    }

    /**
    * Sets the number of active handlers for the ColdFusion engine.
    *
    */
    public void setActiveHandlers(int numRequests)
    {
        Integer value = new Integer(numRequests);

        // && short-circuits: if the WebService write fails, ProxyService is not attempted. If only
        // the ProxyService write fails, the WebService value stays changed while the cache is left
        // as it was.
        if (setAdminValue("ActiveHandlerThreads", value, "WebService")
            && setAdminValue("ActiveHandlerThreads", value, "ProxyService"))
        {
            activeHandlers = numRequests;
            // Cleared so that the following getMaxQueued call reads the value from JRun again.
            maxQueued = -1;
            int min = getMinRequests();
            int queued = getMaxQueued();

            // Keeps the minimum no higher than the active count: setting 10 active while the
            // minimum is 15 lowers the minimum to 10. A negative queued value, including -1 from a
            // failed read, is set to 0.
            if (numRequests < min)
                setMinRequests(numRequests);
            if (queued < 0)
                setMaxQueued(0);
        }
    }

    /**
    * Gets the maximum number of requests that can be queued.
    *
    */
    public int getMaxQueued()
    {
        // Backed by JRun's MaxHandlerThreads attribute.
        if (maxQueued == -1)
        {
            Object curVal = getAdminValue("MaxHandlerThreads", "WebService");
            if (curVal != null)
                maxQueued = ((Integer) curVal).intValue();
        }
        return maxQueued;
    }

    /**
    * Sets the maximum number of requests that can be queued.
    *
    */
    public void setMaxQueued(int mRequests)
    {
        Integer value = new Integer(mRequests);

        if (setAdminValue("MaxHandlerThreads", value, "WebService")
            && setAdminValue("MaxHandlerThreads", value, "ProxyService"))
        {
            maxQueued = mRequests;
        }
    }

    /**
    * Gets the minimum number of requests from JRun.
    *
    */
    public int getMinRequests()
    {
        if (minRequests == -1)
        {
            Object curVal = getAdminValue("MinHandlerThreads", "WebService");
            if (curVal != null)
                minRequests = ((Integer) curVal).intValue();
        }
        return minRequests;
    }

    /**
    * Sets the minimum number of requests.
    *
    */
    public void setMinRequests(int mRequests)
    {
        Integer value = new Integer(mRequests);

        if (setAdminValue("MinHandlerThreads", value, "WebService")
            && setAdminValue("MinHandlerThreads", value, "ProxyService"))
        {
            minRequests = mRequests;
        }
    }

    /**
    * Gets the flag indicating whether to cache real paths.
    *
    */
    public boolean isCachePaths()
    {
        if (cachePaths == null)
        {
            Object curVal = getAdminValue("CacheRealPath", "ProxyService");
            if (curVal != null)
                cachePaths = ((Boolean) curVal);
        }
        // False when the value could not be read; the failed read leaves cachePaths null, so the
        // next call tries again.
        return (cachePaths != null && cachePaths.booleanValue());
    }

    /**
    * Sets the flag indicating whether to cache real paths.
    *
    */
    public void setCachePaths(boolean b)
    {
        Boolean value = b;

        // Only ProxyService is written and read for this flag.
        if (setAdminValue("CacheRealPath", value, "ProxyService"))
            cachePaths = value;
    }

    public void removeJrunDatasource(String dsnName){

        // When the lookup fails, ResService is null; the call that follows throws and is logged by
        // the same catch as any other removal failure.
        ResourceDeployer ResService = (ResourceDeployer)jndiLookup("ResourceDeployer");

        try
        {
            ResService.removeDataSource(dsnName);
        }
        catch (Exception ex)
        {
            CFLogs.SERVER_LOG.warn(ex);
        }
    }

    /**
     * Returns the attribute from the MBean named DefaultDomain:service=<service>. It returns null,
     * after logging a warning, when the admin service cannot be found or the read fails.
     */
    private Object getAdminValue(String attr, String service)
    {
        Object val = null;
        JRunAdminServiceMBean adminService = (JRunAdminServiceMBean)jndiLookup(
            "JRunAdminService");

        if (adminService != null)
        {
            try
            {
                val = adminService.getAttribute(new ObjectName(
                            "DefaultDomain:service=" + service), attr);
            }
            catch (Exception e)
            {
                CFLogs.SERVER_LOG.warn(e);
            }
        }
        else
            CFLogs.SERVER_LOG.warn("Failed to lookup JRunAdminService to get "
                + attr);

        return val;
    }

    /**
     * True only when the admin service was found and setAttribute completed; every failure is
     * logged and gives false.
     */
    private boolean setAdminValue(String attr, Object value, String service)
    {
        JRunAdminServiceMBean adminService = (JRunAdminServiceMBean)jndiLookup(
            "JRunAdminService");

        if (adminService != null)
        {
            try
            {
                adminService.setAttribute(new ObjectName(
                                              "DefaultDomain:service="
                                              + service),
                                          new Attribute(attr, value));
            }
            catch (Exception e)
            {
                CFLogs.SERVER_LOG.warn("Failed to set " + attr + " in JRun's "
                                  + service);
                return false;
            }
        }
        else
        {
            CFLogs.SERVER_LOG.warn("Failed to lookup JRunAdminService to set " + attr);
            return false;
        }

        return true;
    }

    /**
     * Tries the jrun:/service/ name first, and the java:/service/ name only if that throws
     * NamingException. Returns null if both fail, or if the InitialContext cannot be created,
     * since the fallback needs ctx.
     */
    private Object jndiLookup(String name)
    {
        Context ctx = null;
        Object obj = null;
        try
        {
            ctx = new InitialContext();
            obj = ctx.lookup("jrun:/service/" + name);
        }
        catch (NamingException e)
        {
            try
            {
                if (ctx != null)
                {
                    obj = ctx.lookup("java:/service/" + name);
                }
            }
            catch (NamingException e2)
            {
            }
        }
        return obj;
    }
}
