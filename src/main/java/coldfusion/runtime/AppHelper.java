package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Sets a request up in its application, from the application's Application.cfc, and answers the
 * application's settings for the request. The settings are the component's this-scope as a
 * Struct, with nested structures as Structs and simple values as text.
 */
public class AppHelper {

    private static final SecureRandom random = new SecureRandom();

    private static int maxQueryCount = -1;
    private static boolean queryCacheEnabled;

    private final FusionContext context;
    private Struct settings;

    public AppHelper(FusionContext context) {
        this.context = context;
    }

    /**
     * Sets the context's request up in the application of the given Application.cfc: makes a new
     * instance of the component, makes or finds the application its this.name names (none: the
     * unnamed application ""), gives it the settings, the instance as its event invoker and
     * this.applicationTimeout (days), and starts it once: the listeners' beforeApplicationStart,
     * onApplicationStart, the listeners' onApplicationStart. With this.sessionManagement it then
     * makes or finds the request's session (see setupSession).
     *
     * @return the application
     */
    public ApplicationScope setupApplication(File applicationCfc) {
        context.setAppHelper(this);
        AppEventInvoker invoker = new AppEventInvoker(applicationCfc.getPath());
        settings = settingsOf(invoker.getThisScope());
        String name = settings.get("name") == null ? "" : (String) settings.get("name");
        context.setApplicationName(name);
        Object protect = settings.get("scriptprotect");
        context.setScriptProtect(protect == null ? null : scriptProtect((String) protect));

        ApplicationScope app;
        synchronized (AppHelper.class) {
            app = ApplicationScopeTracker.getApplicationScope(name);
            if (app == null)
                app = ApplicationScopeTracker.createApplication(name, context.getServletContext());
        }
        synchronized (app) {
            app.setApplicationSettings(settings);
            app.setEventInvoker(invoker);
            app.setApplicationPath(applicationCfc.getParent());
            if (settings.get("applicationtimeout") != null)
                app.SetMaxInactiveInterval(seconds(settings.get("applicationtimeout")));
            if (!app.isInited()) {
                fire(true, app);
                invoker.onApplicationStart();
                fire(false, app);
                app.setIsInited(true);
            }
        }
        app.setLastAccess();
        Object sessions = settings.get("sessionmanagement");
        if (sessions != null && Cast._boolean(sessions))
            setupSession(app.getName(), invoker);
        return app;
    }

    private static void fire(boolean before, ApplicationScope app) {
        for (ApplicationEventListener listener : EventListeners.getApplicationEventListeners()) {
            try {
                if (before)
                    listener.beforeApplicationStart(app);
                else
                    listener.onApplicationStart(app);
            } catch (Throwable t) {
                CFLogs.APPLICATION_LOG.error("Application " + app.getName() + ": a start listener failed", t);
            }
        }
    }

    /**
     * Makes or finds the request's session and puts it in the hidden scope as "SESSION". With the
     * server's J2EE sessions it is the HttpSession's; otherwise the server's own, found by the
     * CFID and CFTOKEN cookies: ids no session has are replaced by new ones, sent as cookies. A
     * new session gets this.sessionTimeout (days) and runs onSessionStart.
     */
    private void setupSession(String appName, AppEventInvoker invoker) {
        HttpServletRequest request = context.getRequest();
        SessionScope session;
        if (ServiceFactory.getRuntimeService().isUseJ2eeSession()) {
            HttpSession httpSession = request.getSession(true);
            session = SessionTracker.getSession(httpSession, appName);
            if (session == null) {
                session = SessionTracker.createSession(httpSession, appName);
                session.put("SESSIONID", session.getSessionId());
            }
        } else {
            String cfid = cookie(request, "CFID");
            String cftoken = cookie(request, "CFTOKEN");
            session = cfid == null || cftoken == null ? null : SessionTracker.getSession(appName, cfid, cftoken);
            if (session == null) {
                if (cfid == null || cftoken == null || !SessionTracker.sessionExists(cfid, cftoken)) {
                    cfid = String.valueOf(random.nextInt(Integer.MAX_VALUE));
                    cftoken = UUID.randomUUID().toString();
                    context.getResponse().addCookie(new CFCookie("CFID", cfid));
                    context.getResponse().addCookie(new CFCookie("CFTOKEN", cftoken));
                }
                session = SessionTracker.createSession(appName, cfid, cftoken);
                session.put("CFID", cfid);
                session.put("CFTOKEN", cftoken);
                session.put("SESSIONID", session.getSessionId());
                session.put("URLTOKEN", "CFID=" + cfid + "&CFTOKEN=" + cftoken);
            }
        }
        if (settings.get("sessiontimeout") != null)
            session.SetMaxInactiveInterval(seconds(settings.get("sessiontimeout")));
        session.setLastAccess();
        context.hiddenScope.put("SESSION", session);
        if (session.isNew())
            invoker.onSessionStart();
    }

    static String cookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (cookies[i].getName().equalsIgnoreCase(name))
                return cookies[i].getValue();
        }
        return null;
    }

    /**
     * A timespan in days, such as 1/24 for an hour, in seconds.
     */
    private static long seconds(Object days) {
        return Math.round(Cast._double(days) * 24 * 60 * 60);
    }

    /**
     * this.scriptProtect: "all" or a list of scope names.
     */
    private static List scriptProtect(String value) {
        value = value.trim().toUpperCase(Locale.ENGLISH);
        return value.equals("ALL") ? Arrays.asList("FORM", "URL", "COOKIE", "CGI") : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static Struct settingsOf(Map values) {
        Struct settings = new Struct();
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object value = e.getValue();
            if (value instanceof Map)
                value = settingsOf((Map) value);
            else if (value instanceof Boolean || value instanceof Number)
                value = Cast._String(value);
            settings.put(e.getKey(), value);
        }
        return settings;
    }

    /**
     * The domain of the session cookies: with this.setDomainCookies, the request's host without
     * its first label (".example.com" for "www.example.com"); otherwise "".
     */
    public String getDomain() {
        Object on = settings == null ? null : settings.get("setdomaincookies");
        if (on == null || !Cast._boolean(on))
            return "";
        String host = context.getRequest().getServerName();
        return host.indexOf('.') < 0 ? "" : host.substring(host.indexOf('.'));
    }

    /**
     * The settings of the current request's application; null outside an application.
     */
    public static Map getApplicationSetting() {
        FusionContext context = FusionContext.getCurrent();
        return context == null || context.getAppHelper() == null ? null : context.getAppHelper().settings;
    }

    /**
     * Sets how many queries the server's query cache keeps (-1: as many as its cache holds) and
     * whether queries are cached.
     */
    public static void setMaxQueryCount(int count, boolean enabled) {
        maxQueryCount = count;
        queryCacheEnabled = enabled;
    }

    /**
     * Whether applications that do not say otherwise cache queries in the server's own store
     * rather than in the "QUERY" cache. They do not: the server caches queries in that cache.
     */
    public static boolean isServerWideInternalQueryCacheEnabled() {
        return false;
    }

    /**
     * One setting of the current request's application, such as "chartStyleDirectory"; null
     * outside an application or when it is not set.
     */
    public static Object getApplicationSetting(String name) {
        Map settings = getApplicationSetting();
        return settings == null ? null : settings.get(name);
    }
}
