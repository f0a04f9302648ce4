package coldfusion.monitor;

import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import java.io.File;
import java.util.Map;

/**
 * The monitoring service. Its settings file (a ConfigMap) holds the switches monitoringEnabled,
 * memoryMonitoringEnabled, profilingEnabled, monitoringAdminEnabled and monitoringServerEnabled,
 * and the monitoring server's monitoringServerPort and monitoringServerProtocol; the setters store
 * it at once. No scope gets a memory tracker, so its memory monitor tracks nothing.
 */
public class MonitoringServiceImpl extends ServiceBase implements MonitoringService {

    private final MemoryMonitor memoryMonitor = new MemoryMonitor();
    private final File configFile;
    private ConfigMap settings = new ConfigMap();
    private boolean serverRunning;

    public MonitoringServiceImpl(File config) {
        configFile = config;
    }

    public MemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }

    public void start() throws ServiceException {
        load();
        RequestMonitorEventProcessor.load(this);
        if (isMonitoringServerEnabled())
            startMonitoringServer();
    }

    public void stop() throws ServiceException {
        stopMonitoringServer();
    }

    public void restart() throws ServiceException {
        stop();
        start();
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(settings.get(key));
    }

    /**
     * Sets one setting and stores the settings.
     */
    private void set(String key, Object value) {
        Map one = new ConfigMap();
        one.put(key, value);
        setMonitorSettings(one);
    }

    public boolean isMonitoringServerEnabled() {
        return flag("monitoringServerEnabled");
    }

    /**
     * Whether the monitoring server, which serves the monitor to remote clients, is up.
     */
    public boolean isMonitoringServerRunning() {
        return serverRunning;
    }

    public void setMonitoringServerPort(int port) throws Exception {
        set("monitoringServerPort", Integer.valueOf(port));
        if (serverRunning)
            restartMonitoringServer();
    }

    public void configureMonitoringServer(boolean enabled, int port) throws Exception {
        set("monitoringServerPort", Integer.valueOf(port));
        if (enabled)
            enableMonitoringServer();
        else
            disableMonitoringServer();
    }

    public void enableMonitoringServer() throws ServiceException {
        set("monitoringServerEnabled", Boolean.TRUE);
        restartMonitoringServer();
    }

    public void disableMonitoringServer() throws ServiceException {
        set("monitoringServerEnabled", Boolean.FALSE);
        stopMonitoringServer();
    }

    public int getMonitoringServerPort() {
        return ((Integer) settings.get("monitoringServerPort")).intValue();
    }

    public String getMonitoringServerProtocol() {
        return (String) settings.get("monitoringServerProtocol");
    }

    public void startMonitoringServer() throws ServiceException {
        serverRunning = true;
    }

    public void restartMonitoringServer() throws ServiceException {
        stopMonitoringServer();
        startMonitoringServer();
    }

    public void stopMonitoringServer() throws ServiceException {
        serverRunning = false;
    }

    public void startMonitoring() {
        set("monitoringEnabled", Boolean.TRUE);
    }

    public boolean isMonitoringEnabled() {
        return flag("monitoringEnabled");
    }

    public boolean isMemoryMonitoringEnabled() {
        return flag("memoryMonitoringEnabled");
    }

    public void enableMemoryMonitoring() {
        set("memoryMonitoringEnabled", Boolean.TRUE);
    }

    public boolean isProfilingEnabled() {
        return flag("profilingEnabled");
    }

    public void enableProfiling() {
        set("profilingEnabled", Boolean.TRUE);
    }

    public boolean isMonitoringAdminEnabled() {
        return flag("monitoringAdminEnabled");
    }

    public boolean abortCFThread(String javaThreadName) {
        return interrupt(javaThreadName);
    }

    public boolean abortRequest(String threadName) {
        return interrupt(threadName);
    }

    /**
     * Interrupts the live threads of the name; false when there is none.
     */
    private boolean interrupt(String threadName) {
        boolean found = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) {
                t.interrupt();
                found = true;
            }
        }
        return found;
    }

    public Map getMonitorSettings() {
        return settings;
    }

    /**
     * Takes the given settings over the current ones and stores them.
     */
    public synchronized void setMonitorSettings(Map newSettings) {
        settings.putAll(newSettings);
        try {
            store();
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    /**
     * USEDMEMORY and FREEMEMORY: the bytes of the JVM's heap in use and free.
     */
    public Map getJVMMemoryStats() {
        Runtime rt = Runtime.getRuntime();
        ConfigMap stats = new ConfigMap();
        stats.put("USEDMEMORY", Long.valueOf(rt.totalMemory() - rt.freeMemory()));
        stats.put("FREEMEMORY", Long.valueOf(rt.freeMemory()));
        return stats;
    }

    public Snapshot getSnapshotData() {
        return new Snapshot(getJVMMemoryStats());
    }
}
