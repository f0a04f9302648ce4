package coldfusion.monitor.memory;

/**
 * The monitor of the memory sessions hold. Memory monitoring is off (no scope gets a memory
 * tracker), so an ended session leaves nothing to release here.
 */
public class SessionMemoryMonitor {

    /**
     * Told when a session of the application ends.
     */
    public void onSessionExpired(String appName, String sessionId) {
    }
}
