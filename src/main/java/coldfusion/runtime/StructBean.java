package coldfusion.runtime;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * A Java object seen as a structure: an entry for each readable bean property, with the value its
 * getter gives when the StructBean is made.
 */
public class StructBean extends Struct {

    public StructBean(Object bean) {
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                if (p.getReadMethod() != null)
                    put(p.getName(), p.getReadMethod().invoke(bean));
            }
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }
}
