/*
 * A Jersey URI content-negotiation filter set up with two suffix mappings: json to
 * application/json and xml to application/xml. The filter method only delegates to the parent,
 * which applies these mappings to the extension on the request path.
 */
package coldfusion.rest.servlet;

import com.sun.jersey.api.container.filter.UriConnegFilter;
import com.sun.jersey.spi.container.ContainerRequest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public class CFUriConnegFilter extends UriConnegFilter
{
	private static final Map<String, MediaType> defMediaExtentions;
	
	static {
		// Built once per class, and the same map is handed to every instance.
		defMediaExtentions = new HashMap<String, MediaType>();
		defMediaExtentions.put("json", MediaType.APPLICATION_JSON_TYPE);
		defMediaExtentions.put("xml", MediaType.APPLICATION_XML_TYPE);
	}
	
	public CFUriConnegFilter() {
		super(defMediaExtentions);
	}

	@Override
    public ContainerRequest filter(ContainerRequest request)
	{
        request = super.filter(request);
        return request;
    }
}
