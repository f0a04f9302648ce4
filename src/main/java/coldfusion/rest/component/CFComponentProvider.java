/*
 * Jersey resource component provider that maps the resource class built for a REST component back
 * to its .cfc template, runs a request filter chain for that template, and returns a new component
 * skeleton for each request. init must run first to record the resource class; both getInstance
 * overloads then do the same work. Template lookup runs with mappings turned on, and the previous
 * setting is restored in the finally block. Failures surface as ResourceNotFoundException when no
 * template resolves, or ResourceNotCreatedException wrapping whatever the chain or instantiation
 * threw.
 */
package coldfusion.rest.component;

import coldfusion.filter.ApplicationFilter;
import coldfusion.filter.EndFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.MonitoringFilter;
import coldfusion.filter.PathFilter;
import coldfusion.filter.RequestMonitorFilter;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFComponentSkeleton;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.spi.component.ResourceComponentProvider;

import java.io.File;

public class CFComponentProvider implements ResourceComponentProvider {

    private Class<?> annotatedCFCClass;

    public void destroy() {

    }

    public Object getInstance(HttpContext hc) {
        return getInstance();
    }

    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    public void init(AbstractResource ar) {
        annotatedCFCClass = ar.getResourceClass();
    }

    public Object getInstance() {
        RuntimeService rs = ServiceFactory.getRuntimeService();
        File f;
        // Example: class name "a.b._1x" becomes "a/b/_1x.cfc" here and "/a/b/1x.cfc" after the
        // loop below.
        String nameOfCFC = annotatedCFCClass.getName().replace('.', '/')
                + ".cfc";
        StringBuilder path = new StringBuilder();
        String[] tokens = nameOfCFC.split("/", -1);
        for (int i = 0; i < tokens.length; i++) {
            // Drops a leading underscore only when the next character cannot start a Java
            // identifier, so "_1x.cfc" becomes "1x.cfc" while "_ab" and a lone "_" stay as they
            // are.
            if (tokens[i].length() > 1 && tokens[i].startsWith("_")
                    && !Character.isJavaIdentifierStart(tokens[i].charAt(1))) {
                tokens[i] = tokens[i].substring(1);
            }
            path.append("/");
            path.append(tokens[i]);
        }
        nameOfCFC = path.toString();
        FusionContext ctx = FusionContext.getCurrent();
        boolean prevuseMap = true;
        try {
            // setUseMappings returns the earlier value, which the finally block puts back.
            prevuseMap = ctx.setUseMappings(true);
            f = rs.resolveTemplatePath(nameOfCFC);

            if (f == null) {
                // Fallback lookup using the dotted class name with a .cfc extension.
                f = rs.resolveTemplateName(annotatedCFCClass.getName(), ".cfc");
            }
            if (f != null) {
                try {
                    // The chain runs before the skeleton is built, so the application and path
                    // filters have set up the request for this template first.
                    getFilterChain(f.getAbsolutePath()).invoke(
                            FusionContext.getCurrent());
                    return RestSkeletonClassLoader.newInstance(nameOfCFC,
                            FusionContext.getCurrent().pageContext);
                } catch (Throwable ex) {
                    throw new ResourceNotCreatedException(
                            annotatedCFCClass.getName(), ex);
                }
            } else {
                throw new ResourceNotFoundException(annotatedCFCClass.getName());
            }
        } finally {
            ctx.setUseMappings(prevuseMap);
        }
    }

    /**
     * Each filter wraps the previous head, so the returned chain runs PathFilter first, then
     * MonitoringFilter, the optional RequestMonitorFilter, ApplicationFilter and finally
     * EndFilter.
     */
    private FusionFilter getFilterChain(String fname) {
        FusionFilter head = new EndFilter();
        head = new ApplicationFilter(head, 1);
        if (RequestMonitorFilter.isFilterEnabled()) {
            head = new RequestMonitorFilter(head);
        }
        head = new MonitoringFilter(head, "WEB SERVICE REQUEST");
        head = new PathFilter(head, fname);
        return head;
    }

    public static class ResourceNotFoundException extends
            ApplicationException {

        public String name;

        public ResourceNotFoundException(String name) {
            this.name = name;
        }
    }

    public static class ResourceNotCreatedException extends
            ApplicationException {

        public String name;
        public String message;

        public ResourceNotCreatedException(String name, Throwable cause) {
            super(cause);
            this.name = name;
            // The cause must not be null; getInstance always passes the caught throwable.
            this.message = cause.getLocalizedMessage();
        }
    }

}
