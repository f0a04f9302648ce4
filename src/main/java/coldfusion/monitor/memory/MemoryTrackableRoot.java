package coldfusion.monitor.memory;

/**
 * An object whose memory is measured as a whole, such as an application scope.
 */
public interface MemoryTrackableRoot {

    /**
     * The object's tracker; null while memory monitoring is off.
     */
    public MemoryTracker getMemoryTracker();
}
