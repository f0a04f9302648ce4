package coldfusion.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON text to server values and back, over Jackson: a JSON object reads as a Struct, an array
 * as an Array; maps, lists, arrays, numbers, booleans, strings, dates (ISO-8601) and null are
 * written. Text with anything after its one value is not JSON.
 */
public class JSONUtils {

    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    public static String serializeJSON(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new ApplicationException(e);
        }
    }

    public static Object deserializeJSON(String json) {
        return deserializeJSON(json, true);
    }

    /**
     * strictMapping is accepted as callers pass it: objects always read as structs.
     */
    public static Object deserializeJSON(String json, boolean strictMapping) {
        try {
            JsonNode node = mapper.readTree(json);
            if (node == null)
                throw new JSONParseException(new IOException("No JSON value"));
            return toValue(node);
        } catch (IOException e) {
            throw new JSONParseException(e);
        }
    }

    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            Struct struct = new Struct();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                struct.put(e.getKey(), toValue(e.getValue()));
            }
            return struct;
        }
        if (node.isArray()) {
            Array array = new Array();
            for (JsonNode element : node)
                array.add(toValue(element));
            return array;
        }
        if (node.isNull())
            return null;
        if (node.isBoolean())
            return node.booleanValue();
        if (node.isNumber())
            return node.numberValue();
        return node.asText();
    }

    public static class JSONParseException extends ApplicationException {
        public JSONParseException(Throwable cause) {
            super(cause);
        }
    }
}
