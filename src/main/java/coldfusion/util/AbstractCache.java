package coldfusion.util;

/**
 * A cache that can be emptied, as when the permissions its entries were made under change.
 */
public abstract class AbstractCache {

    public abstract void clear();
}
