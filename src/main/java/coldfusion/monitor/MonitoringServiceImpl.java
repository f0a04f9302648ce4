package coldfusion.monitor;

import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.server.ServiceBase;

import java.io.File;

/**
 * The monitoring service. Memory monitoring is off, so its memory monitor tracks nothing.
 */
public class MonitoringServiceImpl extends ServiceBase implements MonitoringService {

    private final MemoryMonitor memoryMonitor = new MemoryMonitor();

    /**
     * @param config the service's settings file; none of the members here reads it
     */
    public MonitoringServiceImpl(File config) {
    }

    public MemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }
}
