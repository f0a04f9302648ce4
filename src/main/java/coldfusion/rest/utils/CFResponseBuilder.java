package coldfusion.rest.utils;

import coldfusion.runtime.Cast;

import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Makes the response a component function set for its REST call (see
 * FusionContext.getRestCustomResponse).
 */
public class CFResponseBuilder {

    /**
     * @param custom status (200 when absent), content (the body) and headers (names to values;
     * Content-Type gives the body's media type)
     */
    public static Response buildResponse(Map custom) {
        Object status = custom.get("status");
        Response.ResponseBuilder builder = Response.status(status == null ? 200 : Cast._int(status)).entity(custom.get("content"));
        Map headers = (Map) custom.get("headers");
        if (headers != null) {
            for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry header = (Map.Entry) it.next();
                String name = String.valueOf(header.getKey());
                if (name.equalsIgnoreCase("Content-Type"))
                    builder.type(Cast._String(header.getValue()));
                else
                    builder.header(name, Cast._String(header.getValue()));
            }
        }
        return builder.build();
    }
}
