/*
 * Adjusts Jersey responses after the resource has run. If the response has no Content-Type and the
 * request sent no Accept header, the response is marked text/plain. Otherwise a WADL response
 * whose entity is a byte array has that entity turned into a String.
 */
package coldfusion.rest.servlet;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import javax.ws.rs.core.MediaType;

public class CFResponseFilter implements ContainerResponseFilter
{
    private static MediaType wadlMediaType = new MediaType("application","vnd.sun.wadl+xml");

    public ContainerResponse filter(ContainerRequest request, ContainerResponse response)
	{
        MediaType contentType = (MediaType)response.getHttpHeaders().getFirst("Content-Type");
        // Both headers must be missing. If either one is present, the WADL check below runs
        // instead.
        if ((contentType == null) &&
            (request.getRequestHeader("Accept") == null))
            response.getHttpHeaders().add("Content-Type", "text/plain");
        else
        {
            if(wadlMediaType.equals(contentType))
            {
                // Entities that are not byte arrays are left as they are.
                if (response.getEntity() instanceof byte[])
                    response.setEntity(new String((byte[])response.getEntity()));
            }
        }
        return response;
	}
}
