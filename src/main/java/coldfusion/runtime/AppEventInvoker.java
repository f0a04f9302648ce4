package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import java.io.File;
import java.util.Map;

/**
 * Runs the application events on an instance of an application's Application.cfc: each event
 * runs the component's function of that name, when it has one. A failing function gives
 * EventHandlerException naming the event.
 */
public class AppEventInvoker {

    private final TemplateProxy proxy;
    private String mAppName;

    /**
     * Makes a new instance of the Application.cfc at the path, which sets its this-scope.
     */
    public AppEventInvoker(String cfcPath) {
        FusionContext context = FusionContext.getCurrent();
        proxy = TemplateProxyFactory.resolveFile(context == null ? null : context.pageContext, new File(cfcPath));
    }

    public void setmAppName(String appName) {
        mAppName = appName;
    }

    /**
     * The component's this-scope: name, timeouts and the application's other settings.
     */
    public Map getThisScope() {
        return proxy.getThisScope();
    }

    public void onApplicationStart() {
        invoke("onApplicationStart", new Object[0]);
    }

    /**
     * @param args the application scope
     */
    public void onApplicationEnd(Object[] args) {
        invoke("onApplicationEnd", args);
    }

    public void onSessionStart() {
        invoke("onSessionStart", new Object[0]);
    }

    /**
     * @param args the session scope and the application scope
     */
    public void onSessionEnd(Object[] args) {
        invoke("onSessionEnd", args);
    }

    /**
     * Without an onError function the error goes to the application log.
     *
     * @param args the exception and, when known, the event it broke
     */
    public void onError(Object[] args) {
        if (proxy.getMethod("onError") != null)
            invoke("onError", args);
        else
            CFLogs.APPLICATION_LOG.error("Application " + mAppName + (args.length > 1 ? ", " + args[1] : ""), (Throwable) args[0]);
    }

    private void invoke(String event, Object[] args) {
        if (proxy.getMethod(event) == null)
            return;
        FusionContext context = FusionContext.getCurrent();
        try {
            proxy.invoke(event, args, context == null ? null : context.pageContext);
        } catch (Throwable t) {
            throw new EventHandlerException(event, t);
        }
    }

    /**
     * Authenticates a websocket client through the component's onWSAuthenticate; without one,
     * no client is authenticated.
     *
     * @param args the user name, the password and the client's connection info, which the
     *            function may change
     */
    public boolean onWebsocketAuthenticate(Object[] args, FusionContext context) throws Throwable {
        if (proxy.getMethod("onWSAuthenticate") == null)
            return false;
        return Cast._boolean(proxy.invoke("onWSAuthenticate", args, context.pageContext));
    }
}
