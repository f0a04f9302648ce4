/*
 * Extends Jersey's entity-parameter dispatch provider so its dispatchers go through
 * DispatchProviderHelper, where void methods get a CFVoidOutInvoker and other methods get
 * exception conversion.
 */
package coldfusion.rest.method.dispatch;

import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.server.impl.model.method.dispatch.EntityParamDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import javax.ws.rs.ext.Provider;

@Provider
public class CFEntityParamDispatchProvider extends EntityParamDispatchProvider {

    @Override
    public RequestDispatcher create(AbstractResourceMethod arm) {

        RequestDispatcher retVal = super.create(arm);
        // A null from the superclass means this provider does not handle the method and is passed
        // back unchanged.
        return DispatchProviderHelper.createCustomResponseHandlingDispatcher(retVal, arm,
                getInjectableValuesProvider(arm));
        
    }

}
