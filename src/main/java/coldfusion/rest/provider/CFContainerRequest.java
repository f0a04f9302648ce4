/*
 * Wraps a Jersey container request so that query parameters, cookies and form fields can be looked
 * up without regard to key case. The query maps are built lazily from the request URI. They are
 * cached separately for decoded and encoded values, and setUris clears both caches. Cookie and
 * form lookups copy the parent's result into a case-insensitive map on every call. A Form read as
 * the entity is rewrapped in the same way.
 */
package coldfusion.rest.provider;

import com.sun.jersey.api.representation.Form;
import com.sun.jersey.api.uri.UriComponent;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;
import com.sun.jersey.spi.container.AdaptingContainerRequest;
import com.sun.jersey.spi.container.ContainerRequest;

import java.net.URI;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;

public class CFContainerRequest extends AdaptingContainerRequest 
{
	/**
	 * Cached decoded query map; null means it has not yet been built for the current request URI.
	 */
	private MultivaluedMap<String, String> decodedQueryParameters;
    
    private MultivaluedMap<String, String> encodedQueryParameters;
    
    public CFContainerRequest(final ContainerRequest c)
    {
        super(c);
    }
    
    @Override
    public void setUris(URI baseUri, URI requestUri)
    {
        super.setUris(baseUri, requestUri);
        // Clearing both caches makes the next getQueryParameters call rebuild from the new URI;
        // without this, the parameters of the previous URI would be returned.
        encodedQueryParameters = null;
        decodedQueryParameters = null;
    }
    
    public MultivaluedMap<String, String> getQueryParameters(boolean decode)
    {
        if(decode)
        {
            if (decodedQueryParameters != null)
                return decodedQueryParameters;

            // With decoding on, "?Name=a%20b" gives Name -> "a b", and copying into the
            // case-insensitive map lets the key "name" find it as well.
            final MultivaluedMap<String, String> tempDecode = UriComponent.decodeQuery(getRequestUri(), true);
            decodedQueryParameters = new StringKeyIgnoreCaseMultivaluedMap<String>();
            decodedQueryParameters.putAll(tempDecode);
            return decodedQueryParameters;
        }
        
        if (encodedQueryParameters != null)
            return encodedQueryParameters;

        // With decoding off, values keep their escapes, so the same query gives Name -> "a%20b".
        final MultivaluedMap<String, String> tempEncode = UriComponent.decodeQuery(getRequestUri(), false);
        encodedQueryParameters = new StringKeyIgnoreCaseMultivaluedMap<String>();
        encodedQueryParameters.putAll(tempEncode);
        return encodedQueryParameters;
    }
    
    public MultivaluedMap<String, String> getCookieNameValueMap()
    {
        MultivaluedMap<String,String> map = super.getCookieNameValueMap();
        // A new copy is made on every call, so changes to the returned map do not reach the
        // parent's map.
        StringKeyIgnoreCaseMultivaluedMap<String> result = new StringKeyIgnoreCaseMultivaluedMap<String>();
        
        result.putAll(map);
        
        return result;
    }

    public Form getFormParameters()
    {    	
    	return new FormImpl(super.getFormParameters());
    }
    
    @Override
    public <T> T getEntity(Class<T> c) throws WebApplicationException {
    	
    	T t= super.getEntity(c);
    	
    	// This is true when c is Form or one of its supertypes; the form that was read is
    	// rewrapped so that its field names match in any case.
    	if(c.isAssignableFrom(Form.class))
    		return (T) new FormImpl((Form)t);
    	
    	return t;
    }
}
