/*
 * Keeps the registry of REST applications: a persisted map from application path to mapping name,
 * the default application's path, and an in-memory table of AppNameRootPair objects keyed by the
 * same paths. load reads a two-element Vector holding the default application and the mappings,
 * then builds the pairs, and store writes the same shape back. Registering, updating, refreshing
 * and unregistering change both tables, tell CFRestServlet to rebuild, refresh or drop the
 * application, and then store. Paths are resolved to canonical form, first as a literal file and
 * then through the web context's real path.
 */
package coldfusion.rest;

import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class JaxRsServiceImpl extends ServiceBase implements JaxRsService {

    private File file;
    private ServletContext context = null;


    public JaxRsServiceImpl(File f, ServletContext context) {
        this.file = f;
        this.context = context;
        setEnableWatch(true);
        setWatchFile(file);
    }

    /**
     * Keys are the paths as they were given; each pair's root is the canonical path.
     */
    private FastHashtable restServices = new FastHashtable();
    /**
     * Set by load, which the methods that change the registry rely on having run.
     */
    private ConfigMap mappings = null;
    /**
     * Path key of the default application, or "" when there is none; it is compared ignoring case.
     */
    private String defaultApp;

    public String getDefaultApp() {
         return defaultApp;
    }

    public FastHashtable getRestServices() {
        return restServices;
    }

    public ConfigMap getMappings() {
        return mappings;
    }

    
    /**
     * An unknown path throws DeleteRestAppException. If the path is the default application, the
     * servlet's default is deleted too. A store failure is rethrown unchecked.
     */
    public synchronized void unregisterApplication(String apppath)  {
       AppNameRootPair pair = (AppNameRootPair) restServices.get(apppath);       
       if(pair != null)
       {
        CFRestServlet.getCFRestServlet().deleteRestApplication(pair);
        this.mappings.remove(apppath);
        this.restServices.remove(apppath);
        
        if(apppath.equalsIgnoreCase(defaultApp)) {
            CFRestServlet.getCFRestServlet().deleteDefaultRestApplication();
            defaultApp = "";
        }
        try {
            store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
       }
       else
       {
         throw new DeleteRestAppException(apppath);
       
       }
    }

    /**
     * An unknown path is ignored; the default application is refreshed as well when this path is
     * the default.
     */
    public synchronized void refreshApplication(String apppath) throws Exception {
       AppNameRootPair pair = (AppNameRootPair)restServices.get(apppath);
       if(pair != null)
       {
        try {
             CFRestServlet.getCFRestServlet().refreshRestApplication(pair);            
             if(apppath.equalsIgnoreCase(defaultApp))
             {
                 CFRestServlet.getCFRestServlet().refreshDefaultRestApplication(pair);
             }
        } catch (ServletException e) {
                 throw new ServiceRuntimeException(e);
        }
       }
    }

    public void registerApplication(String apppath, String mapping) throws Exception {
        // Passing the same path as both old and new means a path not yet registered finds no old
        // pair, so the new pair stands in for both.
        updateApplication(apppath, apppath, mapping, true);
    }
    
    public void registerApplication(String apppath, String mapping, boolean isDefault) throws Exception {
        updateApplication(apppath, apppath, mapping, true, isDefault);
    }

    public synchronized void updateApplication(String oldAppPath, String appPath, String mapping) throws Exception {
        updateApplication(oldAppPath, appPath, mapping, false);
    }

    public synchronized void updateApplication(String oldAppPath, String appPath, String mapping,boolean register, boolean defApp) throws Exception {
         updateApplication(oldAppPath, appPath, mapping, register, defApp, false);
    }
    
      public synchronized void updateApplication(String oldAppPath, String appPath, String mapping,boolean register, boolean defApp, boolean maintainDefault) throws Exception {
         // A null mapping is stored as "".
         mapping = mapping != null ? mapping : "";
         String origAppPath = appPath;
         String origOldAppPath = oldAppPath;
        try {           
            appPath = getFullPath(appPath);
            oldAppPath = getFullPath(oldAppPath);
        } catch (IOException e) {
           throw new ServiceRuntimeException(e);
        }

        // Reject a path nested inside (or containing) another registered application
        for (Object regDir : restServices.keySet()) {
            String strRegDir = getFullPath((String) regDir);
            if (appPath.length() != strRegDir.length() && 
                (appPath.startsWith(strRegDir) ||
                 strRegDir.startsWith(appPath)
                ) && 
                (appPath.length() == oldAppPath.length() || 
                !(appPath.startsWith(oldAppPath) || oldAppPath.startsWith(appPath))
                )) {

                throw new NestedRestAppException((String)regDir);
            }
        }

        AppNameRootPair newPair = new AppNameRootPair(mapping, appPath);
        // The old pair is looked up by the path as given, matching how the keys are stored.
        AppNameRootPair oldPair = (AppNameRootPair) restServices.get(origOldAppPath);
        // When the default is being kept and no old pair exists, the servlet is told to register
        // rather than update.
        if (maintainDefault && oldPair == null) {
            register = true;
        }
        oldPair = oldPair == null ? newPair : oldPair;
        // The servlet rebuilds the application before the tables change, so if it throws, the
        // registry is left as it was.
        CFRestServlet.getCFRestServlet().refreshRestApplication(newPair, oldPair, register);
        
        this.mappings.remove(origOldAppPath);
        this.restServices.remove(origOldAppPath);
        this.mappings.put(origAppPath, mapping);
        this.restServices.put(origAppPath, newPair);
        
        // The new path becomes the default if defApp is set, or if maintainDefault is set and the
        // old path was the default. Otherwise, moving the default from X to Y clears it to "".
        if(defApp || (maintainDefault && origOldAppPath.equalsIgnoreCase(defaultApp)))
         {
             CFRestServlet.getCFRestServlet().refreshDefaultRestApplication(newPair);
             defaultApp = origAppPath;
         }
         else if(origOldAppPath.equalsIgnoreCase(defaultApp))
         {       
             CFRestServlet.getCFRestServlet().deleteDefaultRestApplication();
             defaultApp = "";
         }
         
        store();
    }

    private synchronized void updateApplication(String oldAppPath, String appPath, String mapping,boolean register) throws Exception {
        updateApplication(oldAppPath, appPath, mapping, register, false);
    }


    @Override
    public void load() throws ServiceException {
        try {
            // Element 0 is the default application and element 1 the mappings, the same order
            // store writes; any failure is wrapped in ServiceException.
            Vector v = (Vector) deserialize(file);
            this.defaultApp = (String) v.elementAt(0);
            mappings = (ConfigMap) v.elementAt(1);
            mappings.init(this, "mappings");
            
            _initializeRestService();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    private synchronized void _initializeRestService() throws IOException {
        for(Object path : this.mappings.keySet()) {
            String appPath = (String) path;
            String mapping = (String) mappings.get(path);
            //canonical path, or canonical real path
           appPath = getFullPath(appPath);
            
            AppNameRootPair pair = new AppNameRootPair(mapping, appPath);
            // The key stays as stored while the pair holds the canonical root, so lookups must use
            // the stored form.
            restServices.put(path, pair);
        }
    }
    /**
     * A path that exists on disk is made canonical directly. Otherwise it is resolved as a web
     * path through the runtime service, and if that does not exist either,
     * FileDoesNotExistException carries the path as given.
     */
    private String getFullPath(String appPath) throws IOException
    {
            File appFile = new File(appPath);

            if(appFile.exists())
            {
                appPath = appFile.getCanonicalPath();
            }
            else
            {    
                appFile = Utils.getCanonicalFile(ServiceFactory.getRuntimeService().getRealPath(this.context, appPath));
                
                if(!appFile.exists())
                {
                    throw new FileDoesNotExistException(appPath);
                }
                
                appPath = appFile.getCanonicalPath();
            }
            return appPath;    
    }
    
    @Override
    public void store() throws ServiceException {
        Vector v = new Vector();
        v.addElement(this.defaultApp);
        v.addElement(mappings);
        serialize(v, file);
    }

    @Override
    public Map getResourceBundle() {
        // The "mappings." prefix matches the name passed to mappings.init in load; it describes
        // the map's keys as strings.
        if (rb == null) {
            rb = new HashMap();
            rb.put("mappings.keys", "");
            rb.put("mappings.types", "java.lang.String");
            rb.put("mappings.formats", "coldfusion.server.StringFormatter");
        }
        return rb;
    }

    /**
     * path carries the path that was not registered.
     */
    public static class DeleteRestAppException extends ApplicationException {

        public String path;

        public DeleteRestAppException(String path) {
            super();
            this.path = path;
        }
    }

    /**
     * path carries the registered application that the new path nests with.
     */
    public static class NestedRestAppException extends ApplicationException {

        public String path;

        public NestedRestAppException(String path) {
            super();
            this.path = path;
        }
    }
    
    /**
     * path carries the path as given, before any resolution.
     */
    public static class FileDoesNotExistException extends ApplicationException {

        public String path;

        public FileDoesNotExistException(String path) {
            super();
            this.path = path;
        }
    }    

}
