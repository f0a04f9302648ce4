package coldfusion.rest.method.dispatch;

import com.sun.jersey.api.container.MappableContainerException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.server.impl.model.method.dispatch.ResourceJavaMethodDispatcher;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Variant;
import javax.ws.rs.core.Variant.VariantListBuilder;

/**
 * <p>
 * This wrapper class is used to wrap the RequestDispatcher returned by the create() method of a
 * ResourceMethodDispatchProvider. It converts errors thrown while dispatching into REST exceptions.
 * </p>
 *
 * <p>
 * The concrete method dispatching is delegated to the concrete implementation of the wrapped
 * {@link RequestDispatcher}.
 * </p>
 *
 */
public class CFExceptionHandlingDispatcher implements RequestDispatcher {

    private final RequestDispatcher dispatcher;

    /**
     * Create a CFExceptionHandlingDispatcher.
     *
     * @param dispatcher the underlying dispatcher that performs dispatching.
     */
    public CFExceptionHandlingDispatcher(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * dispatch method<br>
     * <br>
     * Delegates to the wrapped dispatcher. If it throws a MappableContainerException, the cause is rethrown as a
     * CFRestHTTPException when the method produces HTML and that is the type selected for the request, otherwise
     * as a CFRestException.
     */
    public void dispatch(Object resource, HttpContext context) {
        // Only MappableContainerException is converted; other runtime exceptions propagate
        // unchanged.
        try {
            dispatcher.dispatch(resource, context);
        } catch(MappableContainerException mce) {
            boolean isHTMLTypeRequested = false;
            Throwable cause = mce.getCause();
            if (dispatcher instanceof ResourceJavaMethodDispatcher) {
                try {
                    // The Produces annotations are read from a private "annotations" field two
                    // superclasses above the concrete dispatcher. This depends on the library's
                    // internal class layout.
                    Field annotaionsField = dispatcher.getClass().getSuperclass().getSuperclass().getDeclaredField("annotations");
                    annotaionsField.setAccessible(true);
                    Annotation[] annotations = (Annotation[]) annotaionsField.get(dispatcher);
                    for (Annotation annon : annotations) {
                        if (annon.annotationType().equals(Produces.class)) {
                            Produces produces = Produces.class.cast(annon);
                            String[] producibles = produces.value();
                            List<MediaType> mediaTypes= new ArrayList<MediaType>();
                            for (String pro : producibles) {
                                mediaTypes.add(MediaType.valueOf(pro));
                            }
                            VariantListBuilder builder = Variant.mediaTypes(mediaTypes.toArray(new MediaType[0]));
                            builder.add();
                            List<Variant> variants = builder.build();
                            Request request = context.getRequest();
                            // Negotiates against the request's Accept header; if no variant is
                            // acceptable, the null result makes the next line throw, and the catch
                            // below swallows it.
                            Variant  bestIntent = request.selectVariant(variants);
                            MediaType media = bestIntent.getMediaType();
                            if (media.equals(MediaType.TEXT_HTML_TYPE)) {
                                isHTMLTypeRequested = true;
                            }

                        }
                    }
                } catch(Throwable th) {
                }
            }
            // The flag stays false when the dispatcher is another type, has no Produces, or the
            // lookup fails; those cases throw CFRestException.
            if (isHTMLTypeRequested) {
                throw new CFRestHTTPException(cause);
            }
            throw new CFRestException(cause);
        }

    }

}
