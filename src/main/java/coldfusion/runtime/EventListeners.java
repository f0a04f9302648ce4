/*
 * Registers application event listeners in one static list.
 */
package coldfusion.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered listeners of server events.
 */
public class EventListeners {

    /**
     * Copy-on-write: iterating while another thread adds never throws
     * ConcurrentModificationException.
     */
    private static final List<ApplicationEventListener> applicationEventListeners = new CopyOnWriteArrayList<ApplicationEventListener>();

    public static void addApplicationEventListener(ApplicationEventListener listener) {
        applicationEventListeners.add(listener);
    }

    public static List<ApplicationEventListener> getApplicationEventListeners() {
        // Returns the list itself, not a snapshot, so later additions show through.
        return applicationEventListeners;
    }
}
