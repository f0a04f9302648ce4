package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one request: its servlet objects and page context, its application and the hidden
 * scopes the runtime keeps for it (such as "SESSION"). Each thread has its current context.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public NeoPageContext pageContext;

    public final Struct hiddenScope = new Struct();

    private ServletContext servletContext;
    public HttpServletRequest request;
    public Servlet servlet;
    public HttpServletResponse response;
    private String applicationName;
    private String restRefreshApplication;
    private AppHelper appHelper;
    private List scriptProtect;
    private String pagePath;
    private boolean useMappings;
    private boolean remoting;
    private Map restCustomResponse;

    public static FusionContext getCurrent() {
        return current.get();
    }

    /**
     * Makes the context the thread's current one (null: none) and gives the one it replaces.
     */
    public static FusionContext setCurrent(FusionContext context) {
        FusionContext old = current.get();
        if (context == null)
            current.remove();
        else
            current.set(context);
        return old;
    }

    /**
     * Sets the request's servlet objects, and a new page context over them.
     */
    public void setServletObjects(ServletContext servletContext, Servlet servlet, HttpServletRequest request,
            HttpServletResponse response) {
        this.servletContext = servletContext;
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        pageContext = new NeoPageContext(servletContext);
        pageContext.initialize(servlet, request, response, null, false, 0, false);
    }

    /**
     * The same, for the servlet context of the given servlet.
     */
    public void setServletObjects(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
        setServletObjects(servlet.getServletConfig().getServletContext(), servlet, request, response);
    }

    /**
     * Starts the request's scopes: this context becomes the thread's current one; with
     * clearScopes its hidden scopes start empty.
     */
    public void SymTab_initForRequest(boolean clearScopes) {
        if (clearScopes)
            hiddenScope.clear();
        setCurrent(this);
    }

    public Servlet getServlet() {
        return servlet;
    }

    /**
     * Whether names resolve through the server's mappings; gives the previous value.
     */
    public boolean setUseMappings(boolean useMappings) {
        boolean old = this.useMappings;
        this.useMappings = useMappings;
        return old;
    }

    /**
     * Whether the request is a remote call of a component function.
     */
    public boolean isRemoting() {
        return remoting;
    }

    public void setIsRemoting(boolean remoting) {
        this.remoting = remoting;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * The name of the request's application; null until it is set up.
     */
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * The application whose REST services are being refreshed on this request; null when none.
     */
    public String getRestRefreshApplication() {
        return restRefreshApplication;
    }

    /**
     * The helper that set the request up in its application; null until then.
     */
    public AppHelper getAppHelper() {
        return appHelper;
    }

    public void setAppHelper(AppHelper appHelper) {
        this.appHelper = appHelper;
    }

    /**
     * The names of the scopes whose values are protected from cross-site scripting, upper-cased
     * (such as "CGI"); null when none is.
     */
    public List getScriptProtect() {
        return scriptProtect;
    }

    public void setScriptProtect(List scriptProtect) {
        this.scriptProtect = scriptProtect;
    }

    /**
     * The file path of the request's current page (or its directory), from which relative
     * component names and paths are resolved; null when none is set.
     */
    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    /**
     * The folder of the Application.cfc of the request's application; null outside an
     * application.
     */
    public String getApplicationPath() {
        ApplicationScope app = applicationName == null ? null : ApplicationScopeTracker.getApplicationScope(applicationName);
        return app == null ? null : app.getApplicationPath();
    }

    /** the servlet context of the application of a websocket client's call */
    public ServletContext application;

    private String secureUsername;
    private String securePassword;
    private String wsClientId;

    /**
     * Puts the application in the current context's hidden scope as "APPLICATION".
     */
    public static void SymTab_setApplicationScope(ApplicationScope scope) {
        getCurrent().hiddenScope.put("APPLICATION", scope);
    }

    /**
     * The user name and password the request logs in with; null when none.
     */
    public String getSecureUsername() {
        return secureUsername;
    }

    public String getSecurePassword() {
        return securePassword;
    }

    public void setSecureCredentials(String username, String password) {
        secureUsername = username;
        securePassword = password;
    }

    /**
     * The id of the websocket client whose call the request runs.
     */
    public void setWsClientId(String wsClientId) {
        this.wsClientId = wsClientId;
    }

    public void setRestRefreshApplication(String restRefreshApplication) {
        this.restRefreshApplication = restRefreshApplication;
    }

    /**
     * The response a component function set for its REST call (status, content, headers); null
     * when none was set.
     */
    public Map getRestCustomResponse() {
        return restCustomResponse;
    }

    public void setRestCustomResponse(Map restCustomResponse) {
        this.restCustomResponse = restCustomResponse;
    }
}
