/*
 * Shared step for the entity and form dispatch providers that decides how a Jersey dispatcher is
 * replaced or wrapped.
 */
package coldfusion.rest.method.dispatch;

import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.server.impl.inject.InjectableValuesProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

public class DispatchProviderHelper {

    /**
     * A null dispatcher stays null. For a void return type the given dispatcher is dropped and a
     * CFVoidOutInvoker is returned instead, so exceptions are not wrapped by
     * CFExceptionHandlingDispatcher; any other return type is wrapped for exception conversion.
     */
    public static RequestDispatcher createCustomResponseHandlingDispatcher(
            RequestDispatcher retVal, AbstractResourceMethod arm, InjectableValuesProvider valueProvider) {
        if (null != retVal) {
            Class<?> type = arm.getReturnType();
            if (type == void.class) {
                return new CFVoidOutInvoker(arm, valueProvider);
            }
            retVal = new CFExceptionHandlingDispatcher(retVal);
        }
        return retVal;
    }

}
