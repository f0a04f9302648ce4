package coldfusion.rest.provider;

import coldfusion.rest.method.dispatch.CFRestException;
import coldfusion.rest.method.dispatch.CFRestHTTPException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers the error of a component function with 500 and the error's message: as text, or as an
 * HTML page when the caller asked for HTML (CFRestHTTPException).
 */
@Provider
public class CFExceptionMapper implements ExceptionMapper<CFRestException> {

    public Response toResponse(CFRestException e) {
        String message = String.valueOf(e.getCause().getMessage());
        if (e instanceof CFRestHTTPException) {
            message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return Response.serverError().type(MediaType.TEXT_HTML_TYPE)
                    .entity("<html><head><title>Error</title></head><body><h1>Error</h1><p>" + message + "</p></body></html>").build();
        }
        return Response.serverError().type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
    }
}
