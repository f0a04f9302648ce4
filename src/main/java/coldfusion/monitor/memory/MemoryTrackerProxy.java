package coldfusion.monitor.memory;

/**
 * The memory tracking attached to a scope. Memory monitoring is off, so nothing implements it.
 */
public interface MemoryTrackerProxy {

    public MemoryTracker getBuiltInMemoryTracker();

    /**
     * Attaches the tracking again after its scope was read from a stream.
     */
    public void reload();
}
