package coldfusion.runtime;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock of a shared scope.
 */
public class RWLock extends ReentrantReadWriteLock {
}
