/*
 * Contract that each edition of the feature router implements. It covers feature gating and
 * dispatch, per-request and per-CFThread lifecycle hooks, an enterprise-feature lock pair and a
 * CFThread cap. It also supplies factories for the edition's monitoring, security and
 * archive-deploy services and its CFThread handler.
 */
package coldfusion.featurerouter.edition;

import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.monitor.MonitoringService;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.thread.CFThreadHandler;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;

public interface ServerEdition {
	public String getEditionName();

	/**
	 * In the standard edition this can throw, wait on the enterprise lock and dispatch to a
	 * handler; the enterprise edition accepts every call.
	 */
	public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException;

	public void onRequestEnd(Map params);

	public void onCFThreadCreated();

	public void onCFThreadStarted();

	public void onCFThreadEnd();

	public boolean isFeatureAllowed(int featureCode);

	public int getMaxSimultaneousCFThreads();

	/**
	 * Acquire and release are separate calls; the standard edition's acquire takes at most one
	 * permit per thread context.
	 */
	public void acquireEnterpriseFeatureLock();

	public void releaseEnterpriseFeatureLock();

	public MonitoringService createMonitoringService(File config);

	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, String rootDir,
			SecurityHelper helper, ServletContext servletContext);

	public ArchiveDeployService createArchiveDeployService(File config, String rootDir) throws ServiceException;

	public CFThreadHandler getCFThreadHandler();
}
