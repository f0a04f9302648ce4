package coldfusion.monitor.memory;

/**
 * The monitor of the memory the server's scopes hold.
 */
public class MemoryMonitor {

    private final SessionMemoryMonitor sessionMemoryMonitor = new SessionMemoryMonitor();

    public SessionMemoryMonitor getSessionMemoryMonitor() {
        return sessionMemoryMonitor;
    }
}
