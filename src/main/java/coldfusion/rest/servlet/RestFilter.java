/*
 * The last filter of the chain built by CFRestServlet. It takes the application name from the
 * request URL and passes the request to that servlet's invoke, which picks the matching container.
 * The FusionContext is set as current for the call and restored afterwards.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import javax.servlet.http.HttpServletRequest;

public class RestFilter extends FusionFilter {

    private CFRestServlet cfRestServlet;

    public RestFilter(FusionFilter next) {
        super(next);
    }
    
    public RestFilter(CFRestServlet cfRestServlet)
	{
		// This filter has no next filter; the servlet's invoke does the rest of the work.
		this((FusionFilter)null);
		this.cfRestServlet = cfRestServlet;
	}
    
    @Override
    public void invoke(FusionContext context) throws Throwable {
        FusionContext oldContext = FusionContext.setCurrent(context);
        try {
            String appName = getApplicationNameFromURL(context.getRequest());
            cfRestServlet.invoke(appName, context.getRequest(), context.getResponse());
        } finally {
            FusionContext.setCurrent(oldContext);
        }
    }

    private String getApplicationNameFromURL(HttpServletRequest request) {

        StringBuffer requestURI = request.getRequestURL();
        String pathAfterProtocol = requestURI.substring(requestURI.indexOf("//")+2);
        String pathAfterDomain = pathAfterProtocol.substring(pathAfterProtocol.indexOf("/")+1);

        if(-1 != request.getContextPath().length())
            pathAfterDomain = pathAfterDomain.substring(request.getContextPath().length());

        String pathAfterContextPath = pathAfterDomain.substring(pathAfterDomain.indexOf("/")+1);
        // When only one segment is left, as in "/rest/orders", the URL names no application and
        // the default marker is returned.
        if (pathAfterContextPath.indexOf("/") == -1) return "_cf__default_";
        String applicationName = pathAfterContextPath.substring(0, pathAfterContextPath.indexOf("/"));
        return applicationName;
    }

}
