/*
 * Wraps each incoming Jersey request in a CFContainerRequest, so every later stage sees that
 * wrapper instead.
 */
package coldfusion.rest.servlet;

import coldfusion.rest.provider.CFContainerRequest;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

public class CFRequestFilter implements ContainerRequestFilter
{

    public ContainerRequest filter(ContainerRequest request)
	{
        return new CFContainerRequest(request);
    }

}
