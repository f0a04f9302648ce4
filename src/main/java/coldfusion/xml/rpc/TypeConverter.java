package coldfusion.xml.rpc;

import java.util.List;

/**
 * Converts server values to the Java types the skeletons of components declare.
 */
public class TypeConverter {

    /**
     * A server value as a skeleton passes it: an array (a List) as an Object[], its elements
     * converted too; any other value as it is.
     */
    public static Object convertOut(Object value) throws CFCInvocationException {
        if (!(value instanceof List))
            return value;
        Object[] array = ((List) value).toArray();
        for (int i = 0; i < array.length; i++)
            array[i] = convertOut(array[i]);
        return array;
    }
}
