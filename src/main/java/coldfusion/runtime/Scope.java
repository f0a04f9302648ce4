package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.Key;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A scope: a Map of variables whose storage each kind of scope chooses. Keys are names (a String
 * or a Key); the Map calls go to bindName, unbindName, resolveName, containsName and getNames.
 */
public abstract class Scope extends AbstractMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private int scopeType;

    protected abstract void bindName(String name, Object value);

    protected abstract void unbindName(String name);

    protected abstract Object resolveName(String name);

    protected abstract boolean containsName(String name);

    protected abstract Iterator getNames();

    private static String name(Object key) {
        return key instanceof Key ? ((Key) key).getKeyString() : String.valueOf(key);
    }

    public void setScopeType(int scopeType) {
        this.scopeType = scopeType;
    }

    public Object get(Object key) {
        return resolveName(name(key));
    }

    public Object put(Object key, Object value) {
        Object old = resolveName(name(key));
        bindName(name(key), value);
        return old;
    }

    public Object remove(Object key) {
        Object old = resolveName(name(key));
        unbindName(name(key));
        return old;
    }

    public boolean containsKey(Object key) {
        return containsName(name(key));
    }

    public void clear() {
        for (Object name : new ArrayList(keySet()))
            unbindName((String) name);
    }

    /**
     * A snapshot of the variables; changing it does not change the scope.
     */
    public Set entrySet() {
        Map snapshot = new LinkedHashMap();
        for (Iterator it = getNames(); it.hasNext();) {
            String name = String.valueOf(it.next());
            snapshot.put(name, resolveName(name));
        }
        return snapshot.entrySet();
    }

    /**
     * A Struct holding the scope's variables.
     */
    public Struct cloneAsStruct() {
        Struct copy = new Struct();
        copy.putAll(this);
        return copy;
    }

    /**
     * Attaches memory tracking to the scope. Memory monitoring is off, so there is none to attach.
     */
    public void setupMemoryTracking() {
    }

    /**
     * The scope's memory tracking; null while memory monitoring is off.
     */
    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return null;
    }
}
