/*
 * Dispatches a void resource method with injected parameters through CFMethodInvoker. After the
 * call, if the component set a custom response map in the current FusionContext, that map is
 * turned into a JAX-RS Response and set on the HTTP response. Without such a map this class leaves
 * the response as it was.
 */
package coldfusion.rest.method.dispatch;

import coldfusion.filter.FusionContext;
import coldfusion.rest.utils.CFResponseBuilder;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.server.impl.inject.InjectableValuesProvider;
import com.sun.jersey.server.impl.model.method.dispatch.ResourceJavaMethodDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.ws.rs.core.Response;

public class CFVoidOutInvoker extends ResourceJavaMethodDispatcher {

    private final InjectableValuesProvider valuesProvider;

    public CFVoidOutInvoker(AbstractResourceMethod arm, InjectableValuesProvider valuesProvider) {
        super(arm, new CFMethodInvoker());

        this.valuesProvider = valuesProvider;
    }

    @Override
    public void _dispatch(Object resource, HttpContext context) throws IllegalAccessException, InvocationTargetException {
        // One injected value per method parameter, in declaration order, taken from the current
        // request.
        Object[] params = getParams(context);
        invoker.invoke(method, resource, params);
        // Read only after the call, since the invoked method is what may set the custom response.
        Map mp = FusionContext.getCurrent().getRestCustomResponse();
        if (null != mp) {
            Response response = CFResponseBuilder.buildResponse(mp);
            context.getResponse().setResponse(response);
        }
    }

    final Object[] getParams(HttpContext context) {
        return valuesProvider.getInjectableValues(context);
    }
    
}
