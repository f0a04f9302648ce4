/*
 * Reads and writes request and response bodies as JSON, XML or plain text, for the types that
 * isClassHandled accepts. Both directions choose the format from the media type. A subtype
 * containing "json", or exactly text/plain, goes through JSONUtils; a subtype containing "xml"
 * goes through XMLizerUtils. Reading moves parsed JSON toward the declared type, turning Integer
 * into Double and date strings into Calendar, and then passes it through TypeConverter.convertOut.
 * Failures become a WebApplicationException carrying a server-error response whose body is the
 * exception message.
 */
package coldfusion.rest.provider;

import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.XMLizerUtils;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.xml.rpc.CFCInvocationException;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;
import coldfusion.xml.rpc.TypeConverter;

import com.sun.jersey.api.representation.Form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.w3c.dom.Document;

@Provider
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN})
public class CFObjectProvider implements MessageBodyWriter<Object>, MessageBodyReader<Object>{

	private static final String XML = "xml";

	private static final String JSON = "json";
	
	public boolean isReadable(Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		return isClassHandled(type, mediaType);
	}
	
	private boolean isClassHandled(Class<?> type, MediaType mediaType) {
		
		// The lowercased subtype is matched as a substring, so "JSON" and "vnd.x+json" both count.
		// MediaType.equals also compares parameters, so "text/plain;charset=UTF-8" does not match
		// TEXT_PLAIN_TYPE.
		if (mediaType.getSubtype().toLowerCase().indexOf(JSON) > -1) {
			return isClassHandled(type);
		}  else if (mediaType.getSubtype().toLowerCase().indexOf(XML) > -1) {
			return isClassHandled(type);
		} else if (mediaType.equals(MediaType.TEXT_PLAIN_TYPE)) {
			return isClassHandled(type);
		}
		else {
			return false;
		}
		
	}

	// An array is accepted when its component type is accepted or is Object, checked recursively:
	// Integer[] and Object[][] pass, but String[] fails because String is not in the list. Form
	// itself is left out of the Map case.
	private boolean isClassHandled(Class<?> type) {
		boolean result = false;
		if (type.isArray()) {
			result = isClassHandled(type.getComponentType()) || Object.class.equals(type.getComponentType());
		} else {
			result = (Map.class.isAssignableFrom(type) 
					&& Form.class != type) 		 
				|| QueryBean.class.isAssignableFrom(type)
				|| DocumentQueryBean.class.isAssignableFrom(type)
				|| CFComponentSkeleton.class.isAssignableFrom(type)	
				|| Number.class.isAssignableFrom(type)
				|| Boolean.class.isAssignableFrom(type)
				|| Calendar.class.isAssignableFrom(type)
				|| Date.class.isAssignableFrom(type)
				|| byte.class.isAssignableFrom(type)
				|| Object.class.equals(type)
				|| Document.class.isAssignableFrom(type);
		}
		
		return result;
	}

	public Object readFrom(Class<Object> type, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		
		Object result = null;
		// JSON and exact text/plain bodies are both parsed as JSON.
		if(mediaType.getSubtype().toLowerCase().indexOf(JSON) > -1 ||  mediaType.equals(MediaType.TEXT_PLAIN_TYPE)) {
			
			String jsonStr = getString(entityStream);				
			try {
				result = JSONUtils.deserializeJSON(jsonStr, false);
			} catch (JSONUtils.JSONParseException je) {
				// A parameter declared as Object receives unparseable text as the raw string; any
				// other type gets a server error.
				if(Object.class.equals(type))
				{
					result= jsonStr;
				}
				else
					handleException(je);
			}
			
			// Whole JSON numbers come back as Integer, so for a Double parameter the body "5"
			// becomes 5.0.
			if((Double.class.isAssignableFrom(type))&&(result instanceof Integer))
				result=Cast._double(result);
			
			if(Calendar.class.isAssignableFrom(type))
			{
				if(result instanceof String)
				{
					Calendar instance = Calendar.getInstance();
					Date date = null;
					try{
						date=Cast._Date(result);
					}
					catch(Cast.DateConversionException dce)
					{
						// handleException always throws, so setTime below never receives a null
						// date.
						handleException(dce);
					}
					instance.setTime(date);
					result=instance;
				}
			}
			
			// A conversion failure leaves result as it was before convertOut.
			try
			{
				result=TypeConverter.convertOut(result);
			}
			catch(CFCInvocationException cfe)
			{
			}
			
		} else if(mediaType.getSubtype().toLowerCase().indexOf(XML) > -1) {
				// The XML deserializer is given the declared type to build.
				result = XMLizerUtils.deserializeXML(type, getString(entityStream));
				// When a DocumentQueryBean is declared but a QueryBean comes back, its column list
				// and data are copied into a new DocumentQueryBean.
				if(DocumentQueryBean.class.isAssignableFrom(type) && result instanceof QueryBean) {
					DocumentQueryBean bean = new DocumentQueryBean();
					bean.setColumnList(((QueryBean)result).getColumnList());
					bean.setData(((QueryBean)result).getData());
					result = bean;
				}
		}
		
		// For a media type that matches neither branch, null is returned.
		return result;
	}

	// Reads the whole stream as text in the runtime's default charset and closes the stream even
	// if reading fails; a null stream yields "".
	private String getString(InputStream stream) throws IOException {
		
		String result = "";
		if(stream != null) {
	        Writer writer = new StringWriter();
	         
	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(stream, RuntimeServiceImpl.getDefaultCharset()));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            stream.close();
	        }
	        
	        result = writer.toString();
		}
		
		return result;
	}

	public boolean isWriteable(Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		
		// A wildcard such as */* is offered while the response type is chosen: Jersey then takes
		// the first type of @Produces that it matches, JSON for */*.
		return isClassHandled(type, mediaType) || (mediaType.isWildcardSubtype() && isClassHandled(type));
	}


	public long getSize(Object object, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells JAX-RS that the length is not known in advance.
		return -1;
	}
	
	public void writeTo(Object object, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders,
			OutputStream entityStream) throws IOException,
			WebApplicationException {
		String result = null;
		
		if(mediaType.getSubtype().toLowerCase().indexOf(JSON) > -1 ||  mediaType.equals(MediaType.TEXT_PLAIN_TYPE)) {
			
			try {
				result = JSONUtils.serializeJSON(object);
			} catch (Exception e) {
				handleException(e);
			}
			
		} else if(mediaType.getSubtype().toLowerCase().indexOf(XML) > -1) {
			
			try {
				result = XMLizerUtils.serializeXML(object);
			} catch (SerializationException e) {
				handleException(e);
			}
			
		}
		
		// PrintStream.print writes the text in the platform default encoding; a null result is
		// written as the text "null".
		PrintStream stream = new PrintStream(entityStream);
		stream.print(result);
	}
	
	private void handleException(Exception e) {
		
		// This always throws, so no caller continues past a call to it.
		Response.ResponseBuilder serverError = Response.serverError();
		serverError.entity(e.getMessage());
		throw new WebApplicationException(serverError.build());
	}
}
