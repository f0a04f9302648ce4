/*
 * Restricted monitoring service for the standard edition. Every status query reports monitoring as
 * off, with a port of 0, the protocol "http", empty settings and zero memory figures. Every call
 * that would change monitoring or return snapshot data throws FeatureNotAvailableException with
 * the server_monitoring_and_api code. start only loads the request-monitor event processor with
 * this service, while stop, startMonitoring, load and store do nothing.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Map;

public class StandardMonitoringServiceImpl extends MonitoringServiceImpl {
	/**
	 * Returned by getMonitorSettings; nothing in this class fills it.
	 */
	ConfigMap emptySettings = new ConfigMap();
	/**
	 * The constructor puts USEDMEMORY and FREEMEMORY into it, both set to 0. getJVMMemoryStats
	 * returns this same instance on every call.
	 */
	ConfigMap emptyJVMMemSettings = new ConfigMap();

	public StandardMonitoringServiceImpl(File config) {
		super(config);
		emptyJVMMemSettings.put("USEDMEMORY", new Long(0L));
		emptyJVMMemSettings.put("FREEMEMORY", new Long(0L));
	}

	/**
	 * Always throws, so every method that calls it ends with this exception.
	 */
	private void allowMethod() throws ApplicationException {
		throw new FeatureNotAvailableException(EFRConstants.server_monitoring_and_api);
	}

	public void restart() throws ServiceException {
		allowMethod();
	}

	public void start() throws ServiceException {
		// Registers this service with the request-monitor event processor, although
		// isMonitoringEnabled still reports false.
		RequestMonitorEventProcessor.load(this);

	};

	public void stop() throws ServiceException {
	};

	public boolean isMonitoringServerEnabled() {
		return false;
	}

	public boolean isMonitoringServerRunning() {
		return false;
	}

	public void setMonitoringServerPort(int port) throws Exception {
		allowMethod();
	};

	public void configureMonitoringServer(boolean enabled, int port) throws Exception {
		allowMethod();
	}

	public void enableMonitoringServer() throws ServiceException {
		allowMethod();
	};

	public void disableMonitoringServer() throws ServiceException {
		allowMethod();
	};

	public int getMonitoringServerPort() {
		return 0;
	}

	public String getMonitoringServerProtocol() {
		return "http";
	};

	public void startMonitoringServer() throws ServiceException {
		allowMethod();
	};

	public void restartMonitoringServer() throws ServiceException {
		allowMethod();
	};

	public void stopMonitoringServer() throws ServiceException {
		allowMethod();
	};

	public void startMonitoring() {
	};

	public boolean isMonitoringEnabled() {
		return false;
	}

	public boolean isMemoryMonitoringEnabled() {
		return false;
	}

	public void enableMemoryMonitoring() {
		allowMethod();
	}

	public boolean isProfilingEnabled() {
		return false;
	}

	public void enableProfiling() {
		allowMethod();
	};

	public boolean isMonitoringAdminEnabled() {
		return false;
	}

	public boolean abortCFThread(String javaThreadName) {
		return false;
	}

	public boolean abortRequest(String threadName) {
		return false;
	}

	public Map getMonitorSettings() {
		return emptySettings;
	}

	public synchronized void setMonitorSettings(Map settings) {
		allowMethod();
	}

	public Map getJVMMemoryStats() {
		return emptyJVMMemSettings;
	}

	public Snapshot getSnapshotData() {
		// The null return below is never reached, since allowMethod always throws.
		allowMethod();
		return null;
	}

	@Override
	public void load() throws ServiceException {
	}

	@Override
	public void store() throws ServiceException {
	}
}
