/*
 * Adds only constructors to HashMap, so it allows null keys and values and has no locking. The map
 * constructor copies the entries it is given.
 */
package coldfusion.util;

import java.util.HashMap;
import java.util.Map;

/**
 * An unsynchronized hashtable that accepts null values.
 */
public class FastHashtable extends HashMap {

    private static final long serialVersionUID = 1L;

    public FastHashtable() {
    }

    public FastHashtable(int initialCapacity) {
        super(initialCapacity);
    }

    public FastHashtable(Map map) {
        super(map);
    }
}
