/*
 * Jersey factory that gives each resource class a new CFComponentProvider with per-request scope,
 * whatever IoC provider is offered.
 */
package coldfusion.rest.component;

import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.server.spi.component.ResourceComponentProvider;
import com.sun.jersey.server.spi.component.ResourceComponentProviderFactory;

public class CFComponentProviderFactory implements ResourceComponentProviderFactory {

    public ResourceComponentProvider getComponentProvider(IoCComponentProvider icp, Class<?> c) {
        return getComponentProvider(c);
    }

    public ComponentScope getScope(Class cls) {
        return ComponentScope.PerRequest;
    }

    @Override
    public ResourceComponentProvider getComponentProvider(Class<?> c) {
        // The class argument is not kept here; the provider learns its resource class later
        // through init.
        return new CFComponentProvider();
    }
}
