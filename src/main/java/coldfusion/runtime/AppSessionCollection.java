package coldfusion.runtime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Application session scope object. The internal table is virtual, and is
 * filtered based on the application name. It is here to perform scoping with
 * session variables.
 */
final class AppSessionCollection extends AbstractScope
{

    private String mAppName;

    private Hashtable mAppSessionPool;

    /**
     * Create an application session scope instance with the specified name and
     * application session pool.
     */
    public AppSessionCollection(String AppName, Hashtable appSessionPool)
    {
        mAppName = AppName;
        mAppSessionPool = appSessionPool;
    }

    /**
     * Select the sessions that belong to this application.
     */
    private Hashtable getSessions()
    {
        // A fresh table is built on every call, so callers work on a snapshot of this
        // application's sessions and never on the shared pool itself.
        Hashtable collection = new Hashtable();
        Enumeration e = mAppSessionPool.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            SessionScope s = (SessionScope) mAppSessionPool.get(key);
            // The name match ignores case, so two applications whose names differ only in case see
            // each other's sessions. Every value in the pool must be a SessionScope, or the cast
            // above throws ClassCastException.
            if (s != null && s.getAppName().equalsIgnoreCase(mAppName))
            {
                collection.put(key, s);
            }
        }
        return collection;
    }

    /**
     * Register the given value under the specified key in the internal table.
     */
    protected void bind(final String name, final Object value)
    {
        Hashtable sessions = getSessions();
        sessions.put(name, value);
    }

    /**
     * Unregister the value stored under the specified key from the internal
     * table.
     */
    protected void unbind(final String name)
    {
        Hashtable sessions = getSessions();
        sessions.remove(name);
    }

    /**
     * Return the value registered under the specified key from the internal
     * table. If no mapping is found, null is returned.
     */
    protected Object resolve(final String name)
    {
        Hashtable sessions = getSessions();
        return sessions.get(name);
    }

    /**
     * Return an iterator that can be used by subclasses to iterate over names
     * stored in this scope.
     */
    public Iterator getNames()
    {
        // The iterator walks the snapshot, so removing through it leaves the session pool
        // unchanged.
        Hashtable collection = getSessions();
        return collection.keySet().iterator();
    }

    public Object clone() throws CloneNotSupportedException
    {
        // This scope always refuses to be cloned.
        throw new CloneNotSupportedException();
    }

}
