/*
 * Backs a String-keyed map with an inner map of Key objects. Every lookup, put and removal first
 * turns the caller's key into a Key whose equality ignores case. entrySet turns the stored Keys
 * back into their spellings. Subclasses may replace this protected inner map before any entry is
 * put, as the synchronized variant does in its constructor.
 */
package coldfusion.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose String keys compare without regard to case. Keys are held as Key objects and come
 * back with the case they were first put with.
 */
public class CaseInsensitiveMap<V> extends AbstractMap<String, V> {

    /**
     * Insertion-ordered, so iteration follows the order in which keys were first put.
     */
    protected Map<Key, Object> map = new LinkedHashMap<Key, Object>();

    /**
     * A key that is not a String becomes its String.valueOf text, so get(5) finds an entry put as
     * "5".
     */
    private static Key toKey(Object key) {
        return key instanceof Key ? (Key) key : Key.getInstance(String.valueOf(key));
    }

    public V get(Key key) {
        return (V) map.get(key);
    }

    public V get(Object key) {
        return (V) map.get(toKey(key));
    }

    public boolean containsKey(Object key) {
        return map.containsKey(toKey(key));
    }

    public V put(String key, V value) {
        return put(Key.getInstance(key), value);
    }

    public V put(Key key, V value) {
        // an existing key keeps its first spelling
        return (V) map.put(key, value);
    }

    public V remove(Key key) {
        return (V) map.remove(key);
    }

    public V remove(Object key) {
        return (V) map.remove(toKey(key));
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public Set<Map.Entry<String, V>> entrySet() {
        return new AbstractSet<Map.Entry<String, V>>() {
            public int size() {
                return map.size();
            }

            public Iterator<Map.Entry<String, V>> iterator() {
                final Iterator<Map.Entry<Key, Object>> it = map.entrySet().iterator();
                return new Iterator<Map.Entry<String, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<String, V> next() {
                        final Map.Entry<Key, Object> e = it.next();
                        // Each entry is a snapshot holding the key's spelling. setValue also
                        // writes to the inner entry, so a change made while iterating reaches the
                        // map.
                        return new AbstractMap.SimpleEntry<String, V>(e.getKey().getKeyString(), (V) e.getValue()) {
                            public V setValue(V value) {
                                e.setValue(value);
                                return super.setValue(value);
                            }
                        };
                    }

                    // Removal goes through the inner iterator, so it drops the entry from the
                    // backing map.
                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }
}
