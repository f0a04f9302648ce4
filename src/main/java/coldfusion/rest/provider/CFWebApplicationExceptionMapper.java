package coldfusion.rest.provider;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers an error that carries its response (such as a 404, or a body that cannot be read) with
 * that response.
 */
@Provider
public class CFWebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

    public Response toResponse(WebApplicationException e) {
        return e.getResponse();
    }
}
