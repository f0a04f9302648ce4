/*
 * Handles resource methods that take no parameters and return void; create returns null for every
 * other method so Jersey can try other dispatch providers. The dispatcher invokes the method
 * through CFMethodInvoker with no arguments and then applies any custom response map found in the
 * current FusionContext.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.FusionContext;
import coldfusion.rest.utils.CFResponseBuilder;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.server.impl.model.method.dispatch.ResourceJavaMethodDispatcher;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class CFVoidVoidDispatchProvider implements ResourceMethodDispatchProvider {

    public final static class CFVoidVoidMethodInvoker extends ResourceJavaMethodDispatcher {

        public CFVoidVoidMethodInvoker(AbstractResourceMethod method) {
            super(method, new CFMethodInvoker());
        }

        @Override
        public void _dispatch(Object resource, HttpContext context) throws IllegalAccessException, InvocationTargetException {
            // No argument array, since only parameterless methods reach this dispatcher.
            invoker.invoke(method, resource);
            Map mp = FusionContext.getCurrent().getRestCustomResponse();
            if (null != mp) {
                Response response = CFResponseBuilder.buildResponse(mp);
                context.getResponse().setResponse(response);
            }
        }
    }

    @Override
    public RequestDispatcher create(AbstractResourceMethod method) {
        // Example: a void method with one parameter fails this check and gets null, leaving it to
        // the entity or form providers.
        if (!method.getParameters().isEmpty()) {
            return null;
        }
        if (method.getReturnType() == void.class) {
            return new CFVoidVoidMethodInvoker(method);
        }
        return null;
    }
}
