/*
 * Enterprise edition of the feature router: every feature check passes, and the lock, request-end
 * and CFThread hooks have empty bodies, so this edition never blocks or counts anything. Its
 * factory methods build the full monitoring, security and archive-deploy services from the
 * arguments they are given. Every instance hands out one shared static thread handler.
 */
package coldfusion.featurerouter.edition;

import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.handler.enterprise.EnterpriseCFThreadHandler;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.thread.CFThreadHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

public class EnterpriseServerEdition extends AbstractServerEdition {
	HashMap configMap = new HashMap();
	/**
	 * Static, so every EnterpriseServerEdition instance returns this same handler from
	 * getCFThreadHandler.
	 */
	private static final CFThreadHandler cfThreadHandler = new EnterpriseCFThreadHandler();

	public EnterpriseServerEdition(String editionName) {
		super(editionName);
	}

	/**
	 * Empty body, so this never throws FeatureNotAvailableException; the standard edition checks,
	 * locks and dispatches here instead.
	 */
	public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException {
	}

	public void onRequestEnd(Map params) {
	}

	public boolean isFeatureAllowed(int featureCode) {
		return true;
	}

	public int getMaxSimultaneousCFThreads() {
		// Returns -1 where the standard edition returns its fixed cap of 2.
		return -1;
	}

	/**
	 * No-op, so there is nothing for releaseEnterpriseFeatureLock to undo.
	 */
	public void acquireEnterpriseFeatureLock() {
	}

	public void releaseEnterpriseFeatureLock() {
	}

	public void onCFThreadEnd() {
	}

	public void onCFThreadCreated() {
	}

	public void onCFThreadStarted() {
	}

	public MonitoringService createMonitoringService(File config) {
		return new MonitoringServiceImpl(config);
	}

	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, String rootDir,
			SecurityHelper helper, ServletContext servletContext) {
		return new coldfusion.security.SecurityManager(f, password_file, customRolesFile, rootDir, helper,
				servletContext);
	}

	public ArchiveDeployService createArchiveDeployService(File config, String rootDir) throws ServiceException {
		ArchiveDeployServiceImpl archService = new ArchiveDeployServiceImpl(config, rootDir);
		return archService;
	}

	public CFThreadHandler getCFThreadHandler() {
		return cfThreadHandler;
	}
}
