package coldfusion.graph;

import coldfusion.runtime.JSONUtils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * JSON text of the chart configuration to maps and lists and back. Objects read as mutable maps,
 * arrays as Vectors, as the chart models expect.
 */
public class JSONManipulator {

    public static Object deserializeJSON(String json) {
        return vectors(JSONUtils.deserializeJSON(json));
    }

    public static String serializeJSON(Object value) {
        return JSONUtils.serializeJSON(value);
    }

    private static Object vectors(Object value) {
        if (value instanceof Map) {
            for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) value).entrySet())
                entry.setValue(vectors(entry.getValue()));
        } else if (value instanceof List) {
            Vector vector = new Vector();
            for (Object element : (List) value)
                vector.add(vectors(element));
            return vector;
        }
        return value;
    }
}
