package coldfusion.runtime;

/**
 * A scope that requests share, with a lock to read or write it under.
 */
public interface LockableScope {

    public RWLock getLock();
}
