/*
 * Reads a REST application's settings from its Application.cfc or Application.cfm and stores them
 * on an AppNameRootPair. The getters return what the pair holds and run initialize only when the
 * value is missing and the pair is not yet initialized, while getAppSettingsPerRequest runs it on
 * every call. For a CFC, getRestSetting loads the component under a dummy FusionContext and reads
 * this.restsettings and this.name. For a CFM, the page is included under a dummy context and the
 * name comes from that context. Both paths restore the thread's previous FusionContext.
 */
package coldfusion.rest;

import coldfusion.CfmServlet;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAppAdapter {

    /**
     * If initialize finds no name, it marks the pair initialized and then throws, so later calls
     * on that pair return null without reading the file again.
     */
    public static String getAppName(AppNameRootPair root) {
        String appName = root.getAppName();
        if (appName == null && !root.isInitialized()) {
            initialize(root);
            appName = root.getAppName();
        }
        return appName;
    }

    public static File[] getRestDirectory(AppNameRootPair root) {
        File[] path = root.getRestDirectory();
        if (path == null && !root.isInitialized()) {
            initialize(root);
            path = root.getRestDirectory();
        }

        return path;
    }

    public static boolean getSkipCFCOnError(AppNameRootPair root) {
        Boolean skip = root.getSkipCFCOnError();
        if (skip == null && !root.isInitialized()) {
            initialize(root);
            skip = root.getSkipCFCOnError();
        }
        // A pair that is initialized but has no flag is treated as skipping CFCs with errors.
        if (skip == null) {
            skip = true;
        }

        return skip;
    }

    public static Map getAppSettingsPerRequest(AppNameRootPair root) {
        // Runs every call, so the file is read again and the folders and skip flag are overwritten
        // as well.
        initialize(root);
        return root.getAppSettings();
    }

    /**
     * Application.cfc is preferred over Application.cfm. With neither file, the root folder is the
     * only REST folder, the skip flag is false, and the name stays as given.
     */
    private static void initialize(AppNameRootPair root) {
        String appName = root.getAppName();
        File appPath = root.getAppRoot();
        boolean isCFC = false;
        File applicationFile = new File(appPath, "Application.cfc");

        if (!applicationFile.isFile()) {
            applicationFile = new File(appPath, "Application.cfm");
            if (!applicationFile.isFile()) {
                applicationFile = null;
            }
        } else {
            isCFC = true;
        }

        Map appSettings;
        appSettings = null;
        if (applicationFile != null) {
            String cfcPath = applicationFile.getPath();
            if (isCFC) {
                try {
                    appSettings = getRestSetting(cfcPath);
                    appName = (String) appSettings.get("name");

                    List directory = null;
                    Boolean skipCFCOnError = null;
                    if (appSettings != null) {
                        directory = (List) appSettings.get("cfclocation");
                        Object skip = appSettings.get("skipcfcwitherror");
                        // An absent skipcfcwitherror means false; any other value goes through
                        // Cast._boolean.
                        skipCFCOnError = skip == null ? false : Cast._boolean(skip);
                    }

                    // The name from the file is used only when none was given.
                    if (root.getAppName() == null) {
                        root.setAppName(appName);
                    }
                    root.setAppSettings(appSettings);
                    if (directory != null) {
                        // Each cfclocation entry, already expanded by getRestSetting, becomes one
                        // folder; without it the root folder alone is used.
                        File[] restDirectory = new File[directory.size()];
                        for(int i=0; i< directory.size(); i++) {
                            File file = new File((String)directory.get(i));
                            restDirectory[i] = file;
                        }                        
                        root.setRestDirectory(restDirectory);
                    } else {
                        File[] restDirectory = new File[1];
                        restDirectory[0] = appPath;
                        root.setRestDirectory(restDirectory);                        
                    }

                    if (skipCFCOnError != null) {
                        root.setSkipCFCOnError(skipCFCOnError);
                    } else {
                        root.setSkipCFCOnError(false);
                    }

                } catch (Throwable e) {
                    throw new ApplicationException(e);
                }
            } else {
                CfincludeFilter cfinclude = new CfincludeFilter();
                // The dummy context, which building makes current, is current while the page
                // runs; the previous one is restored in finally.
                FusionContext oldFusionContext = FusionContext.getCurrent();
                try {
                    FusionContext fusionContext = getFusionContext(cfcPath);
                    cfinclude.include(cfcPath, fusionContext);
                    if (root.getAppName() == null) {
                        appName = fusionContext.getApplicationName();
                        root.setAppName(appName);
                    }
                    File[] restDirectory = new File[1];
                    restDirectory[0] = appPath;
                    root.setRestDirectory(restDirectory);
                    root.setSkipCFCOnError(false);
                } catch (Throwable e) {
                    throw new ApplicationException(e);
                } finally {
                    FusionContext.setCurrent(oldFusionContext);
                }
            }
        } else {
            root.setSkipCFCOnError(false);
            File[] restDirectory = new File[1];
            restDirectory[0] = appPath;
            root.setRestDirectory(restDirectory);
        }

        // Set once the file is read, so the getters do not read it again. A failure to read it is
        // thrown above and leaves the pair uninitialized.
        root.setInitialized();

        if (root.getAppName() == null) {
            // Thrown after setInitialized, so the getters do not retry for this pair.
            throw new InvalidApplicationException(root.getAppRoot().getPath());
        }
    }

    /**
     * Returns the restsettings struct with "name" added, or a new Struct holding only "name". Any
     * failure, including one from loading the CFC, propagates to initialize.
     */
    private static Map getRestSetting(String cfcPath) throws Throwable {
        Map result = null;
        // The dummy context, which building makes current, is current while the CFC loads; the
        // previous one is restored in finally even on failure.
        FusionContext oldFusionContext = FusionContext.getCurrent();
        FusionContext fusionContext = getFusionContext(cfcPath);
        // The application's folder is a component root while the CFC loads, as it is while the
        // application is started (see CFRestServletContainer), so the CFC is the same class.
        File[] appRoot = {new File(cfcPath).getParentFile()};
        TemplateProxyFactory.setRoots(appRoot, appRoot);
        try {
            AppEventInvoker appProxy = new AppEventInvoker(cfcPath);
            Map thisScope = appProxy.getThisScope();
            result = (Map) thisScope.get("restsettings");
            if (result != null) {
                // The name is copied into the settings so that initialize reads it from the same
                // map.
                result.put("name", thisScope.get("name"));
                String cfcLoc = (String) result.get("cfclocation");
                if (cfcLoc != null) {
                    List<String> list = new ArrayList<String>();

                    // For cfclocation "rest,api", each token is expanded against the page's
                    // context; if the expanded folder does not exist, the raw token is kept.
                    StringTokenizer t = new StringTokenizer(cfcLoc,",");
                    
                    while(t.hasMoreTokens())
                    {
                        String nextToken = t.nextToken();
                        String loc = Utils.expandPath(nextToken,
                                fusionContext.pageContext);
                        if(!(new File(loc).exists()))
                        {
                            loc = nextToken;
                        }
                        
                        list.add(loc);
                    }

                    result.put("cfclocation", list);
                }
            } else {
                result = new Struct();
                result.put("name", thisScope.get("name"));
            }
        } finally {
            FusionContext.setCurrent(oldFusionContext);
            TemplateProxyFactory.setRoots(appRoot, null);
        }

        return result;
    }

    /**
     * Builds a context with mappings enabled and a dummy request for the path. The response writes
     * into a byte buffer. The servlet is the CFC servlet, or the CFM servlet when there is none.
     * Failures while initializing the request scopes are ignored.
     */
    private static FusionContext getFusionContext(String cfcPath) {
        HttpServletRequest req = null;
        HttpServletResponse resp = null;
        FusionContext fusionContext = new FusionContext();
        fusionContext.setUseMappings(true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (req == null) {
            req = new DummyHttpServletRequest(cfcPath);
        }
        if (baos != null || resp == null) {
            resp = new DummyHttpServletResponse(baos);
        }

        Servlet servlet = CFCServlet.getCFCServlet();
        if (servlet == null) {
            servlet = CfmServlet.getCfmServlet();
        }

        fusionContext.setServletObjects(servlet, req, resp);

        fusionContext.setPagePath(cfcPath);
        try {
            fusionContext.SymTab_initForRequest(false);
        } catch (Throwable e) {
        }

        return fusionContext;
    }

    public static class InvalidApplicationException extends ApplicationException {

        public String path;

        public InvalidApplicationException(String path) {
            super();
            this.path = path;
        }
    }
}
