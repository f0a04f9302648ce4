package coldfusion.runtime.xml;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Gives the IndexAccesor of a java.util.List or of a Java array, primitive arrays included.
 */
public class IndexAccessorFactory {

    public static IndexAccesor getIndexAccessor(final Object obj) {
        return new IndexAccesor() {
            public int getSize() {
                return obj instanceof List ? ((List) obj).size() : Array.getLength(obj);
            }

            public Object getObject(int index) {
                return obj instanceof List ? ((List) obj).get(index) : Array.get(obj, index);
            }
        };
    }
}
