/*
 * Lets Jersey call a resource method on a component's skeleton through plain reflection, passing
 * the arguments Jersey resolved.
 */
package coldfusion.rest.method.dispatch;

import com.sun.jersey.spi.container.JavaMethodInvoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method of a component's skeleton.
 */
public class CFMethodInvoker implements JavaMethodInvoker {

    public Object invoke(Method method, Object skeleton, Object... args) throws InvocationTargetException, IllegalAccessException {
        // An exception thrown inside the method arrives wrapped in InvocationTargetException,
        // which is passed on unchanged.
        return method.invoke(skeleton, args);
    }
}
