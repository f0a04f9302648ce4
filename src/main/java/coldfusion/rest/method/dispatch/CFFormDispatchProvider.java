/*
 * Same pattern as the entity-parameter provider, applied to dispatchers for form-parameter
 * methods.
 */
package coldfusion.rest.method.dispatch;

import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.server.impl.model.method.dispatch.FormDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import javax.ws.rs.ext.Provider;

@Provider
public class CFFormDispatchProvider extends FormDispatchProvider {

    @Override
    public RequestDispatcher create(AbstractResourceMethod arm) {
        RequestDispatcher retVal = super.create(arm);
  
        // The values provider is passed so a void method's replacement invoker can still inject
        // the form parameters.
        return DispatchProviderHelper.createCustomResponseHandlingDispatcher(retVal, arm,
                getInjectableValuesProvider(arm));
    }

}
