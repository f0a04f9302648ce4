package coldfusion.runtime;

import coldfusion.util.FastHashtable;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A structure: a map whose String keys compare without regard to case and keep the case they
 * were first put with. Null values are allowed. It is written to a stream as a StructWrapper.
 */
public class Struct extends FastHashtable {

    private static final long serialVersionUID = 1L;

    private static final WeakHashMap structWrapperMap = new WeakHashMap();

    /** upper-case name of each key -> the key as stored */
    private HashMap<String, Object> names = new HashMap<String, Object>();

    public Struct() {
    }

    public Struct(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * The Struct a StructWrapper stood for in a stream.
     */
    public Struct(StructWrapper wrapper) {
        List keys = wrapper.getKeyList();
        List values = wrapper.getValueList();
        for (int i = 0; i < keys.size(); i++)
            put(keys.get(i), values.get(i));
    }

    public static Struct StructNew() {
        return new Struct();
    }

    public WeakHashMap getStructWrapperMap() {
        return structWrapperMap;
    }

    private static String name(Object key) {
        return String.valueOf(key instanceof Key ? ((Key) key).getKeyString() : key).toUpperCase(Locale.ENGLISH);
    }

    /** the key as stored for the given one, or the given one when there is none */
    private Object storedKey(Object key) {
        Object stored = names.get(name(key));
        return stored != null && super.containsKey(stored) ? stored : key instanceof Key ? ((Key) key).getKeyString() : key;
    }

    public Object get(Object key) {
        return super.get(storedKey(key));
    }

    public boolean containsKey(Object key) {
        return super.containsKey(storedKey(key));
    }

    public Object put(Object key, Object value) {
        key = storedKey(key);
        names.put(name(key), key);
        return super.put(key, value);
    }

    public void putAll(Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            put(e.getKey(), e.getValue());
        }
    }

    public Object remove(Object key) {
        key = storedKey(key);
        names.remove(name(key));
        return super.remove(key);
    }

    public void clear() {
        names.clear();
        super.clear();
    }

    public Object clone() {
        Struct copy = (Struct) super.clone();
        copy.names = new HashMap<String, Object>(names);
        return copy;
    }

    protected Object writeReplace() {
        StructWrapper wrapper = new StructWrapper();
        wrapper.setKeyList(new ArrayList(keySet()));
        wrapper.setValueList(new ArrayList(values()));
        wrapper.setSize(size());
        wrapper.setRemoved(0);
        return wrapper;
    }
}
