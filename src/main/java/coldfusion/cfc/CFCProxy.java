package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

/**
 * Calls the functions of a component from the server's Java code, such as the scheduler's task
 * events and a websocket client's calls: it makes one instance of the component and runs its
 * functions with the page context of the thread's current FusionContext, or none outside a
 * request.
 */
public class CFCProxy {

    private final TemplateProxy proxy;
    private boolean autoFlush = true;

    /**
     * Makes an instance of the component.
     *
     * @param path the component's .cfc file or, with isName, its dotted name, found from the
     *            current page as TemplateProxyFactory.resolveName finds it
     */
    public CFCProxy(String path, boolean isName) {
        NeoPageContext pageContext = pageContext();
        proxy = isName ? TemplateProxyFactory.resolveName(path, pageContext)
                : TemplateProxyFactory.resolveFile(pageContext, new File(path));
    }

    /**
     * Whether what a call writes to the page is flushed to the response when it returns; it is
     * unless set otherwise.
     */
    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    /**
     * Marks the calls as the scheduler's task events. They run as any other call: without a
     * current request they get no page context.
     */
    public void setSchedulerEvent(boolean schedulerEvent) {
    }

    /**
     * Runs a function of the component (see TemplateProxy.invoke) and gives its result.
     */
    public Object invoke(String method, Object[] args) throws Throwable {
        NeoPageContext pageContext = pageContext();
        Object result = proxy.invoke(method, args, pageContext);
        if (autoFlush && pageContext != null)
            pageContext.getOut().flush();
        return result;
    }

    private static NeoPageContext pageContext() {
        FusionContext context = FusionContext.getCurrent();
        return context == null ? null : context.pageContext;
    }
}
