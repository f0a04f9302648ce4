package coldfusion.monitor;

import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.server.Service;

/**
 * The server monitor: what the server's requests, sessions and memory are doing.
 */
public interface MonitoringService extends Service {

    public MemoryMonitor getMemoryMonitor();
}
