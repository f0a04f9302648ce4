package coldfusion.tagext.net.websocket.server.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message between a websocket client and the server: a map, sent as a JSON object, whose
 * "type" says what it is. A new message keeps its keys in the order they were put.
 */
public class TokenMap {

    private Map map;

    public TokenMap() {
        this(new LinkedHashMap());
    }

    public TokenMap(String type) {
        this();
        setType(type);
    }

    /**
     * A message over the map, which it keeps (not a copy).
     */
    public TokenMap(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    /**
     * Makes the message one over the map, which it keeps (not a copy).
     */
    public void setMap(Map map) {
        this.map = map;
    }

    public String getType() {
        return getString("type");
    }

    public void setType(String type) {
        map.put("type", type);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    /**
     * The value as text; null when absent.
     */
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public void setString(String key, String value) {
        map.put(key, value);
    }

    /**
     * The value as a whole number; the default when it is absent or not a number.
     */
    public int getInteger(String key, int defaultValue) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void setInteger(String key, int value) {
        map.put(key, Integer.valueOf(value));
    }

    public void setMessage(String message) {
        map.put("msg", message);
    }

    public void removeMessage() {
        map.remove("msg");
    }
}
