/*
 * Routes REST requests to per-application CFRestServletContainer instances. On init it records
 * itself as the shared instance, sends Jersey and javax.ws.rs logging to the REST service log,
 * creates WEB-INF/rest-skeletons and loads the registered applications as unstarted pairs. Each
 * request passes through a filter chain that ends in RestFilter, which calls back into
 * invoke(String, ...); that method starts a container the first time its application is used. Two
 * case-insensitive maps share the state: containersPairs holds every known application, and
 * containers holds only the started ones. The default application keeps its own static container.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.ClientScopePersistenceFilter;
import coldfusion.filter.DatasourceFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.GlobalsFilter;
import coldfusion.filter.LicenseFilter;
import coldfusion.license.LicenseManager;
import coldfusion.log.CFLogs;
import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.RestAppAdapter;
import coldfusion.rest.RestLogHandler;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.xml.rpc.BaseSkeletonClassLoader;

import com.sun.jersey.core.spi.scanning.ScannerException;
import com.sun.jersey.spi.inject.Errors;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CFRestServlet extends HttpServlet {

    /**
     * Set in init and returned by getCFRestServlet. It is null before init and otherwise refers to
     * the last instance that was initialized.
     */
    private static CFRestServlet cfRestServlet;

    /**
     * Serves requests whose name matches no known application. It is built lazily in invoke and
     * cleared by deleteDefaultRestApplication; it is never stored in the maps.
     */
    private static CFRestServletContainer defaultContainer = null;

    /**
     * Set in init. It supplies the registered application pairs and the name of the default
     * application.
     */
    private static JaxRsService service = null;

    /**
     * Started containers keyed by application name, so "Orders" and "orders" resolve to the same
     * entry.
     */
    private final Map containers = new CaseInsensitiveMap();
    /**
     * Every known application pair, including those whose container has not started yet, keyed the
     * same way as containers.
     */
    private final Map containersPairs = new CaseInsensitiveMap();

    /**
     * Carries the name of the failing application and a message, which is either the cause's
     * localized message or a message supplied by the caller.
     */
    public static class RESTApplicationInitException extends ApplicationException
	{
        public String name;
        public String message;
        public RESTApplicationInitException(Exception ex, String name)
		{
            super(ex);
            this.message = ex.getLocalizedMessage();
            this.name = name;
        }
        public RESTApplicationInitException(Exception ex, String msg, String name)
		{
            super(ex);
            this.message = msg;
            this.name = name;
        }
    }

    /**
     * Thrown when a name is already held by a started container.
     */
    public static class DuplicateApplicationException extends ApplicationException
	{
        public String name;
        public DuplicateApplicationException(String name)
		{
            this.name = name;
        }
    }

    public void init(ServletConfig config) throws ServletException {
        // The wrapper is what getServletConfig returns from here on, so every container built
        // later receives it.
        super.init(new ServletConfigWrapper(config));
        cfRestServlet = this;

        service = ServiceFactory.getJaxRsService();

        setupLogger();
        // Set up the rest-skeletons output directory under WEB-INF.

        ServletContext application = getServletConfig().getServletContext();
        String web_inf =  application.getRealPath("/WEB-INF");
        // getRealPath returns null when the container cannot map the path to a directory on disk,
        // and startup fails with a localized message.
        if (web_inf == null)
            throw new ServletException(RB.getString(this, "CFRestServlet.NoWEBINF"));
        File dir = new File(web_inf + File.separator + "rest-skeletons");
        // The result of mkdirs is ignored, so a directory that already exists is fine.
        dir.mkdirs();
        application.setAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir", dir.getPath());
        // Only the pairs are registered here; no container starts until a request for its
        // application arrives.
        initContainerPairs();
    }

    private void initContainerPairs() {
        Map pairs = service.getRestServices();
        // The values are copied to an array first, so the loop does not walk the service's live
        // view.
        for (Object value : pairs.values().toArray()) {
            AppNameRootPair pair = (AppNameRootPair) value;
            containersPairs.put(RestAppAdapter.getAppName(pair), pair);
            // Marking each pair uninitialized leaves the actual start to the lazy path in invoke.
            pair.setUnInitialized();
        }
    }

    private void setupLogger() {
        // One handler serves both logger hierarchies.
        RestLogHandler handler = new RestLogHandler(CFLogs.RESTSERVICE_LOG);
        Logger logger = Logger.getLogger("com.sun.jersey");
        logger.addHandler(handler);
        // Turning off parent handlers keeps these records out of the root handlers. With the
        // WARNING level, INFO and finer records are dropped.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.WARNING);

        logger = Logger.getLogger("javax.ws.rs");
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.WARNING);
    }


    /**
     * Builds and initializes a container for pair. The default application runs under the empty
     * name and is stored only in defaultContainer; any other application must not already be
     * started. The duplicate check runs outside the try, so DuplicateApplicationException reaches
     * the caller. Any failure during construction or init is logged and swallowed, leaving the
     * maps unchanged, so callers detect failure by finding no container afterwards.
     */
    public void initRestApplication(final AppNameRootPair pair, boolean isDefault) throws ServletException {
        String appName = isDefault ? "" : RestAppAdapter.getAppName(pair);

        if (!isDefault) {
            final CFRestServletContainer servlet = (CFRestServletContainer) containers.get(appName);
            if (servlet != null) {
                throw new DuplicateApplicationException(appName);
            }
        }

        try {
            final CFRestServletContainer servlet = new CFRestServletContainer(appName,
                    RestAppAdapter.getRestDirectory(pair), getServletConfig(), RestAppAdapter.getSkipCFCOnError(pair), pair);

            // Under a security manager, init runs in a privileged block so that it uses this
            // code's permissions rather than those of the code that called it. A
            // PrivilegedActionException is caught by the outer handler and logged.
            if (System.getSecurityManager() == null) {
                servlet.init();
            } else {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            servlet.init();
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    throw e;
                }
            }

            if (isDefault) {
                defaultContainer = servlet;
            } else {
                containers.put(appName, servlet);
                // The pair is stored again so that both maps agree once the container is live.
                containersPairs.put(appName, pair);
                CFLogs.RESTSERVICE_LOG.info(RB.getString(this, "CFServlet.RestAppStarted", new Object[]{pair.getAppName()}));
            }
        } catch (Exception e) {
            CFLogs.RESTSERVICE_LOG.error(RB.getString(this, "CFServlet.ErrorOnInitializing", new Object[]{pair.getAppName(), e.getMessage()}), e);
        }
    }

    /**
     * Restarts an application under its own name without the registration duplicate check.
     */
    public void refreshRestApplication(AppNameRootPair newPair) throws Exception {
        refreshRestApplication(newPair, null, false);
    }

    /**
     * Makes an already-started named container act as the default, rather than building a second
     * container for the same application. If that application is not started, defaultContainer is
     * left unchanged.
     */
    public void refreshDefaultRestApplication(AppNameRootPair newPair) throws ServletException {
        String appName = RestAppAdapter.getAppName(newPair);
        CFRestServletContainer servlet = (CFRestServletContainer) containers.get(appName);
        if (servlet != null) {
            defaultContainer = servlet;
        }
    }

    /**
     * Replaces the container of oldPair with a new one built from newPair, possibly under a
     * different name. A true register means a fresh registration, which fails if the old name is
     * already started. The steps run in this order: both duplicate checks, removal of the old
     * entries, building and starting the new container, storing it, then destroying the old one.
     * For example, renaming "orders" to "orders2" while "orders2" is already started throws
     * DuplicateApplicationException before anything is removed.
     */
    public void refreshRestApplication(final AppNameRootPair newPair, AppNameRootPair oldPair, final boolean register) throws Exception {
        if (newPair == null) {
            return;
        }

        if (oldPair == null) {
            // With no old pair, the application is refreshed in place under newPair's name.
            oldPair = newPair;
        }
        String oldAppName = RestAppAdapter.getAppName(oldPair);
        final CFRestServletContainer oldServlet = (CFRestServletContainer) containers.get(oldAppName);
        if ((oldServlet != null) && register) {
            throw new DuplicateApplicationException(oldAppName);
        }


        // newPair is reset before its name is read and before the container is built from it.
        newPair.reset();
        String newAppName = RestAppAdapter.getAppName(newPair);
        // The names are compared case-insensitively, matching the map keys, so a change of case
        // alone is not treated as a rename.
        if (!oldAppName.equalsIgnoreCase(newAppName)) {
            final CFRestServletContainer newNameServlet = (CFRestServletContainer) containers.get(newAppName);
            if ((newNameServlet != null)) {
                throw new DuplicateApplicationException(newAppName);
            }
        }

        // The old entries are removed before the new container starts. A request for the old name
        // arriving meanwhile finds neither a container nor a pair, and invoke sends it to the
        // default-application branch.
        containers.remove(oldAppName);
        containersPairs.remove(oldAppName);


        final CFRestServletContainer servlet = new CFRestServletContainer(newAppName,
                RestAppAdapter.getRestDirectory(newPair), getServletConfig(), RestAppAdapter.getSkipCFCOnError(newPair), newPair);

        try {
            // Both calls run before init, so they are in effect while the new container scans its
            // classes.
            FusionContext.getCurrent().setRestRefreshApplication(newAppName);
            BaseSkeletonClassLoader.resetLoadedClasses(newAppName);
            if (System.getSecurityManager() == null) {
                servlet.init();
            } else {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            servlet.init();
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    throw e;
                }
            }

            // The maps are updated only after init succeeds.
            containers.put(newAppName, servlet);
            containersPairs.put(newAppName, newPair);
        } catch (Exception e) {
            // A container that failed to start is destroyed, and no map entry was added for it.
            servlet.destroy();
            if (e instanceof ScannerException) {
                // A scanner failure is reported as its own cause.
                throw (Exception) e.getCause();
            } else if (e instanceof Errors.ErrorMessagesException) {
                // Jersey's error list is joined into one message by reading each entry's private
                // "message" field through reflection. Null values, entries that start with
                // "WARNING" after trimming, and entries whose field cannot be read are skipped,
                // and no separator is added. For example, ["WARNING: x", "Missing param"] gives
                // "Missing param".
                StringBuffer sb = new StringBuffer();

                List<Errors.ErrorMessage> list = ((Errors.ErrorMessagesException) e).messages;
                for (int i = 0; i < list.size(); i++) {
                    Errors.ErrorMessage msg = list.get(i);
                    try {
                        Field messageField = msg.getClass().getDeclaredField("message");
                        messageField.setAccessible(true);
                        String fieldValue = (String) messageField.get(msg);
                        if ((fieldValue != null) && !(fieldValue.trim().startsWith("WARNING")))
                            sb.append(fieldValue);
                    } catch (Exception ex) {

                    }
                }
                throw new RESTApplicationInitException(e, sb.toString(), newAppName);
            } else {
                // Any other failure keeps the cause's localized message.
                throw new RESTApplicationInitException(e, newAppName);
            }
        }
        // The replaced container is destroyed once the new one serves in its place.
        if (oldServlet != null)
            oldServlet.destroy();
    }


    /**
     * Removes the application from both maps and destroys its container if one was started. A null
     * pair does nothing.
     */
    public void deleteRestApplication(AppNameRootPair pair) {
        if (pair == null) {
            return;
        }

        final CFRestServletContainer servlet = (CFRestServletContainer) containers.get(RestAppAdapter.getAppName(pair));
        // An application not started since the start is only in containersPairs.
        containersPairs.remove(RestAppAdapter.getAppName(pair));
        // Only a started application has a container to destroy.
        if (servlet != null) {
            containers.remove(RestAppAdapter.getAppName(pair));
            servlet.destroy();
        }
    }

    public void deleteDefaultRestApplication() {

        // The null check makes repeated calls harmless. The next request for the default
        // application builds a new container.
        if (defaultContainer == null) {
            return;
        }

        defaultContainer.destroy();
        defaultContainer = null;
    }


    public static CFRestServlet getCFRestServlet() {
        return cfRestServlet;
    }


    /**
     * A new filter chain and a new FusionContext are built for every request.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
			{
        FusionFilter filter = getFilterChain(request);
        invoke(filter, getFusionContext(request, response));
			}

    private void invoke(FusionFilter filter, FusionContext context)
			throws IOException, ServletException
			{
        // setCurrent returns the context the thread held before; the finally block restores it so
        // the thread does not keep this request's context.
        FusionContext oldCtx = FusionContext.setCurrent(context);
        try {
            filter.invoke(context);
        }
        catch(IOException ex) {
            // IOException and ServletException pass through unchanged. Any other Throwable,
            // including Errors, is wrapped in a ServletException to fit the declared throws
            // clause.
            throw ex;
        }
        catch(ServletException ex) {
            throw ex;
        }
        catch(Throwable ex) {
            throw new ServletException(ex);
        }
        finally {
            FusionContext.setCurrent(oldCtx);
            // Runs after the context is restored, whether or not the chain succeeded.
            RequestLifecycleListener.onRequestEnd(2, null);
        }

    }

    /**
     * Resolves an application name to a container and serves the request with it. A started
     * container serves directly, a known but unstarted pair is started under the lock, and an
     * unknown name goes to the default application if one is configured. RestFilter passes
     * "_cf__default_" when the URL has no application segment; that name appears empty in the
     * not-found message.
     */
    public void invoke(String applicationName, HttpServletRequest request, HttpServletResponse response)
			throws MissingResourceException, ServletException, IOException
			{
        // The common case is a plain map read, with no locking.
        CFRestServletContainer cfRestServletContainer = (CFRestServletContainer)containers.get(applicationName);
        if( null != cfRestServletContainer)
        {
            cfRestServletContainer.service(request, response);
            return;
        }

        AppNameRootPair pair = (AppNameRootPair)containersPairs.get(applicationName);
        if (pair != null) {
            // One thread starts the container; requests arriving meanwhile wait and are served by it.
            synchronized (this) {
                // The check is repeated under the lock, so only the first waiting thread starts
                // the container and the others reuse it.
                if (containers.get(applicationName) == null)
                    initRestApplication(pair, false);
            }
            cfRestServletContainer = (CFRestServletContainer) containers.get(applicationName);
            if (null != cfRestServletContainer) {
                cfRestServletContainer.service(request, response);
                return;
            }
        } else {
            // A default application name that is null or empty means no default application
            // exists.
            if (service.getDefaultApp() == null || service.getDefaultApp().length() == 0) {
                if (applicationName.equalsIgnoreCase("_cf__default_")) {
                    applicationName = "";
                }
                throw new ServletException(RB.getString(this, "CFRestServlet.ApplicationNotFound", new Object[]{applicationName}));
            }
            // One thread starts the default container; requests arriving meanwhile wait and are
            // served by it.
            synchronized (this) {
                // Inside the lock, a default application that is already running as a named
                // container is reused through refreshDefaultRestApplication instead of being
                // started a second time.
                if (defaultContainer == null) {
                    Map pairs = service.getRestServices();
                    AppNameRootPair defPair = (AppNameRootPair) pairs.get(service.getDefaultApp());
                    if (containers.get(RestAppAdapter.getAppName(defPair)) != null) {
                        refreshDefaultRestApplication(defPair);
                    } else {
                        initRestApplication(defPair, true);
                    }
                }
            }
            if (defaultContainer != null) {
                defaultContainer.service(request, response, true);
                return;
            }
        }
        // An application whose container failed to start (see the log) is not found.
        throw new ServletException(RB.getString(this, "CFRestServlet.ApplicationNotFound", new Object[]{applicationName}));
    }

    /**
     * The context is bound to this servlet and this request and response, and marked as remoting.
     */
    private FusionContext getFusionContext(HttpServletRequest request, HttpServletResponse response)
			{
        FusionContext context = new FusionContext();
        context.setServletObjects(this, request, response);
        context.setIsRemoting(true);
        return context;
			}

    /**
     * The chain is built from the inside out, so each wrapper added later runs earlier. A POST
     * runs RestWrapRequestFilter, DatasourceFilter, GlobalsFilter, ClientScopePersistenceFilter,
     * ExceptionFilter, then LicenseFilter (single-IP licenses only), and RestFilter last. A GET
     * starts at DatasourceFilter.
     */
    private FusionFilter getFilterChain(HttpServletRequest request)
			{
        FusionFilter filter = new RestFilter(this);
        if (LicenseManager.isSingleIP())
        {
            filter =  new LicenseFilter(filter);
        }
        filter = new ExceptionFilter(filter);
        filter = new ClientScopePersistenceFilter(filter);
        boolean needsFormScope = true;
        filter = new GlobalsFilter(filter, needsFormScope);
        filter = new DatasourceFilter(filter);
        // Matching is case-insensitive through the set's comparator, so "post" also matches.
        if(MULTI_READ_HTTP_METHODS.contains(request.getMethod())) {
            // Wrap the request so its body can be read more than once.
            filter =  new RestWrapRequestFilter(filter);
        }
        return filter;
			}

    /**
     * HTTP methods whose requests are wrapped so the body can be read more than once.
     */
    private static final Set<String> MULTI_READ_HTTP_METHODS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER) {
        { // add http methods.
            add("PUT");
            add("POST");
        }
    };
}
