/*
 * Copies a Map into a new Struct and a List into a new Array, recursing through copyOf so nested
 * ones are copied at every depth.
 */
package coldfusion.runtime;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep copies of values: structures and arrays are copied with copies of their values.
 */
public class Cloner {

    public static Object clone(Cloneable value) {
        if (value instanceof Map) {
            Struct copy = new Struct();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                copy.put(e.getKey(), copyOf(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            Array copy = new Array();
            for (Object element : (List) value)
                copy.add(copyOf(element));
            return copy;
        }
        // Any other Cloneable comes back as the same object, uncopied.
        return value;
    }

    private static Object copyOf(Object value) {
        // Values that are not Cloneable, such as strings, are shared.
        return value instanceof Cloneable ? clone((Cloneable) value) : value;
    }
}
