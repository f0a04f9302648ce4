/*
 * The first filter of the chain for PUT and POST requests. It swaps the context's request for a
 * BufferedHttpServletRequestWrapper before the rest of the chain runs, then marks the response
 * with CF_TOMCAT_REUSE_THIS_CONNECTION set to FALSE.
 */
package coldfusion.rest.servlet;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestWrapRequestFilter extends FusionFilter {

    private static final String FALSE = "FALSE";
    private static final String REUSE = "CF_TOMCAT_REUSE_THIS_CONNECTION";

    public RestWrapRequestFilter(FusionFilter next) {
        super(next);
    }

    @Override
    public void invoke(FusionContext context) throws Throwable {
        HttpServletRequest request = new BufferedHttpServletRequestWrapper(context.request);
        context.setServletObjects(context.servlet, request, context.getResponse());
        // The response is captured before the chain runs. The header is added only after the chain
        // returns normally, not when it throws.
        HttpServletResponse response = context.response;
        next.invoke(context);

        response.addHeader(REUSE, FALSE);
    }

}
