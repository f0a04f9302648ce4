package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import java.util.Iterator;

/**
 * A session of one application: its variables, its id as SessionTracker knows it, and its
 * timeout. Each use of a variable counts as an access.
 */
public abstract class SessionScope extends AbstractScope implements TimedScope {

    private static final long serialVersionUID = 1L;

    FastHashtable mTable = new FastHashtable();

    private final String appName;
    private String trackerSessionId;
    private boolean isNew;
    private long lastAccess = System.currentTimeMillis();
    // 20 minutes, until the application sets its session timeout
    private long maxInterval = 20 * 60 * 1000L;

    protected SessionScope(String appName) {
        this.appName = appName;
    }

    protected void bind(String name, Object value) {
        setLastAccess();
        mTable.put(name, value);
    }

    protected void unbind(String name) {
        setLastAccess();
        mTable.remove(name);
    }

    protected Object resolve(String name) {
        setLastAccess();
        return mTable.get(name);
    }

    public Iterator getNames() {
        return mTable.keySet().iterator();
    }

    public String getAppName() {
        return appName;
    }

    /**
     * The session's id: "<application>_<key>" unless the kind of session has its own.
     */
    public String getSessionId() {
        return trackerSessionId;
    }

    public String getTrackerSessionId() {
        return trackerSessionId;
    }

    public void setTrackerSessionId(String trackerSessionId) {
        this.trackerSessionId = trackerSessionId;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setLastAccess() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * The timeout, in seconds.
     */
    public void SetMaxInactiveInterval(long seconds) {
        maxInterval = seconds * 1000;
    }

    public boolean expired() {
        return System.currentTimeMillis() - lastAccess > maxInterval;
    }

    /**
     * Lets go of what the session holds outside itself when it ends; a session kept in memory
     * holds nothing there.
     */
    public void CleanUp() {
    }
}
