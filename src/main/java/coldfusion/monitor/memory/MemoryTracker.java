package coldfusion.monitor.memory;

/**
 * Measures the memory an object holds. Memory monitoring is off, so nothing implements it.
 */
public interface MemoryTracker {
}
