package coldfusion.rest.servlet;

import coldfusion.rest.AppNameRootPair;
import coldfusion.rest.scanning.CFResourceConfig;
import coldfusion.runtime.TemplateProxyFactory;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Jersey container of one REST application. Its resources are the skeletons of the REST
 * components under the application's folders (see CFResourceConfig); requests pass
 * CFRequestFilter, then CFUriConnegFilter, and responses CFResponseFilter. From init to destroy
 * components are also resolved from its folders and the application's folder (see
 * TemplateProxyFactory.setRoots).
 */
public class CFRestServletContainer extends ServletContainer {

    private final File[] restDirs;
    private final File appRoot;
    private final ServletConfig config;
    private final boolean skipCFCOnError;

    /**
     * @param config the config of the REST servlet, which init() uses
     */
    public CFRestServletContainer(String appName, File[] restDirs, ServletConfig config, boolean skipCFCOnError,
            AppNameRootPair pair) {
        this.restDirs = restDirs;
        this.appRoot = pair.getAppRoot();
        this.config = config;
        this.skipCFCOnError = skipCFCOnError;
    }

    /**
     * The REST servlet's config: the container is started by init() without one.
     */
    public ServletConfig getServletConfig() {
        return config;
    }

    public void init() throws ServletException {
        // The application's folder, which holds its Application.cfc, comes first: a component in
        // a REST folder inside it resolves by its path in the REST folder.
        File[] roots = new File[restDirs.length + 1];
        roots[0] = appRoot;
        System.arraycopy(restDirs, 0, roots, 1, restDirs.length);
        TemplateProxyFactory.setRoots(this, roots);
        super.init();
    }

    public void destroy() {
        TemplateProxyFactory.setRoots(this, null);
        super.destroy();
    }

    protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, ServletConfig sc) {
        ResourceConfig rc = new CFResourceConfig(restDirs, sc.getServletContext(), skipCFCOnError);
        rc.getContainerRequestFilters().add(new CFRequestFilter());
        rc.getContainerRequestFilters().add(new CFUriConnegFilter());
        rc.getContainerResponseFilters().add(new CFResponseFilter());
        return rc;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        service(request, response, false);
    }

    /**
     * Serves the request with the application's URL as the base: the servlet's URL and the
     * request's application segment, none for the default application.
     */
    public void service(HttpServletRequest request, HttpServletResponse response, boolean isDefault) throws ServletException, IOException {
        String uri = request.getRequestURI();
        int start = (request.getContextPath() + request.getServletPath()).length() + 1;
        int end = isDefault ? start : uri.indexOf('/', start) + 1;
        String url = request.getRequestURL().toString();
        String query = request.getQueryString();
        service(URI.create(url.substring(0, url.length() - uri.length()) + uri.substring(0, end)),
                URI.create(query == null ? url : url + "?" + query), request, response);
    }
}
