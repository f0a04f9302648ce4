/*
 * Standard edition of the feature router: it blocks a fixed list of enterprise feature codes and
 * puts the rest behind a semaphore created with one permit. allowFeature rejects blocked codes and
 * fails on a timed-out request. It then takes the enterprise lock for non-gateway features,
 * dispatches to a router handler and checks the timeout again. The lock state of each request
 * lives in a thread-local EFRContext, which the request-end and CFThread hooks also notify. Its
 * factories return the standard variants of the monitoring, security and archive-deploy services.
 */
package coldfusion.featurerouter.edition;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.EFRContext;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.RequestEndListener;
import coldfusion.featurerouter.handler.FeatureRouterHandler;
import coldfusion.featurerouter.handler.standard.GenericStandardRouterHandler;
import coldfusion.featurerouter.handler.standard.StandardArchiveDeployServiceImpl;
import coldfusion.featurerouter.handler.standard.StandardCFThreadHandler;
import coldfusion.featurerouter.handler.standard.StandardMonitoringServiceImpl;
import coldfusion.featurerouter.handler.standard.StandardSecurityManager;
import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.thread.CFThreadHandler;
import coldfusion.util.DynamicSemaphore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

public class StandardServerEdition extends AbstractServerEdition {
	/**
	 * Created in the constructor with requestCountLimit permits (1); every thread that takes the
	 * enterprise lock through this edition competes for it.
	 */
	private DynamicSemaphore efrSemaphore = null;
	/**
	 * Static map from an Integer feature code to a config Map whose handler_key entry holds the
	 * FeatureRouterHandler; codes without an entry go to genericHandler.
	 */
	private static HashMap featureConfigMap = new HashMap();
	public static final int requestCountLimit = 1;
	/**
	 * Value returned by getMaxSimultaneousCFThreads.
	 */
	public static final Integer max_cfthreads_per_request = new Integer(2);
	public static final String handler_key = "handler";
	public static final String max_cfThreads_key = "max_cf_threads";
	public static final GenericStandardRouterHandler genericHandler = new GenericStandardRouterHandler();
	/**
	 * onRequestEnd runs these in the order they were added.
	 */
	private ArrayList requestEndListeners = new ArrayList();
	private static final CFThreadHandler cfThreadHandler = new StandardCFThreadHandler();

	public StandardServerEdition(String editionName) {
		super(editionName);
		efrSemaphore = new DynamicSemaphore(requestCountLimit);
	}

	/**
	 * Every feature except gateway features takes the enterprise lock, so gateway calls never wait
	 * on efrSemaphore.
	 */
	public boolean featureRequiresEnterpriseLock(int featureCode) {
		if (isGatewayFeature(featureCode))
			return false;
		else
			return true;
	}

	public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException {

		if (!isFeatureAllowed(featureCode)) {
			throw new FeatureNotAvailableException(featureCode);
		}

		// Checked before waiting for the lock, so a request that has already timed out fails
		// without taking a permit.
		if (RequestMonitor.isRequestTimedOut()) {
			throw new RequestTimedOutException(tagName);
		}

		if (featureRequiresEnterpriseLock(featureCode)) {
			acquireEnterpriseFeatureLock();
		}
		callRouterHandler(featureCode, params);
		// Checked again because the wait for the permit or the handler itself can run past the
		// request's timeout.
		if (RequestMonitor.isRequestTimedOut()) {
			throw new RequestTimedOutException(tagName);
		}
	}

	/**
	 * Boxes the code to look up its config. With no entry, the generic handler gets a null config
	 * map. Otherwise the handler stored under handler_key gets the whole config map along with
	 * params.
	 */
	private void callRouterHandler(int featureCode, Map params) {
		Integer code = new Integer(featureCode);
		Object obj = featureConfigMap.get(code);

		if (obj == null) {
			genericHandler.handleRouterRequest(featureCode, null, params);
			return;
		}
        @SuppressWarnings("unchecked")
		Map configMap = (Map)obj;

        @SuppressWarnings("unchecked")
		FeatureRouterHandler handler = (FeatureRouterHandler) configMap.get(
				handler_key);
		handler.handleRouterRequest(featureCode, configMap, params);
	}

	/**
	 * The thread's context is told first; a thread that never created a context skips that step,
	 * but the listeners still run.
	 */
	public void onRequestEnd(Map params) {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx != null)
			ctx.onRequestThreadEnd();
		Iterator it = requestEndListeners.iterator();

		while (it.hasNext()) {
			RequestEndListener listener = (RequestEndListener) it.next();
			listener.onRequestEnd(params);
		}
	}

	/**
	 * Returns false only for the codes listed below and true for any other int value.
	 */
	public boolean isFeatureAllowed(int featureCode) {

		if (featureCode != EFRConstants.multi_server_monitoring.intValue()
				&& featureCode != EFRConstants.server_monitoring_and_api.intValue()
				&& featureCode != EFRConstants.support_64_bit_solaris.intValue()
				&& featureCode != EFRConstants.request_limit_management.intValue()
				&& featureCode != EFRConstants.os_vertualization_support.intValue()
				&& featureCode != EFRConstants.fips_140_strong_cryptography.intValue()
				&& featureCode != EFRConstants.web_multi_instance_manager.intValue()
				&& featureCode != EFRConstants.web_cluster_manager.intValue()
				&& featureCode != EFRConstants.j2ee_package_deploy.intValue()
				&& featureCode != EFRConstants.multi_server_instances.intValue()
				&& featureCode != EFRConstants.instance_clustering.intValue()
				&& featureCode != EFRConstants.enterprise_data_drivers.intValue()
				&& featureCode != EFRConstants.full_j2ee_server_included.intValue()
				&& featureCode != EFRConstants.cf_archive_and_deployment.intValue()
				&& featureCode != EFRConstants.enterprise_server_security.intValue()
				&& featureCode != EFRConstants.websocket_protocol.intValue()
				&& featureCode != EFRConstants.orm_search.intValue()	 
				&& featureCode != EFRConstants.html5_client_charts.intValue()
				&& featureCode != EFRConstants.scheduler_new_features.intValue()
				&& featureCode != EFRConstants.solr_enhancements.intValue())
			return true;
		else
			return false;
	}

	public void addRequestEndListener(RequestEndListener listener) {
		requestEndListeners.add(listener);
	}

	public int getMaxSimultaneousCFThreads() {
		return max_cfthreads_per_request.intValue();
	}

	/**
	 * Takes at most one permit per thread context: a context already flagged as holding the lock
	 * returns at once, and a missing context is created and stored first. The flag is rechecked
	 * under the context's monitor, so two callers sharing one context cannot both acquire. If the
	 * wait is interrupted, the flag stays false and the method returns normally.
	 */
	public void acquireEnterpriseFeatureLock() {
		boolean needToAcquireLock = true;
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx == null) {
			ctx = new EFRContext();
			EFRContext.setThreadLocal(ctx);
		} else {
			if (ctx.isEnterpriseLockTaken()) {
				needToAcquireLock = false;
				return;
			}
		}
		try {
			if (!needToAcquireLock)
				return;
			synchronized (ctx) {
				if (ctx.isEnterpriseLockTaken())
					return;
				efrSemaphore.acquire();
				ctx.setEnterpriseLockTaken(true);
			}
		} catch (InterruptedException ie) {

		}
	}

	/**
	 * Releases one permit on efrSemaphore; the context's lock flag is not read or changed here.
	 */
	public void releaseEnterpriseFeatureLock() {
		efrSemaphore.release();
	}

	public void onCFThreadEnd() {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx != null)
			ctx.onCFThreadEnd();
	}

	/**
	 * Unlike the started and end hooks, this creates the thread's context when it is absent, so a
	 * creation is always passed to a context.
	 */
	public void onCFThreadCreated() {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx == null) {
			ctx = new EFRContext();
			EFRContext.setThreadLocal(ctx);
		}
		ctx.onCFThreadCreated();
	}

	public void onCFThreadStarted() {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx != null)
			ctx.onCFThreadStarted();
	}

	public MonitoringService createMonitoringService(File config) {
		return new StandardMonitoringServiceImpl(config);
	}

	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, String rootDir,
			SecurityHelper helper, ServletContext servletContext) {
		return new StandardSecurityManager(f, password_file, customRolesFile, rootDir, helper, servletContext);
	}

	/**
	 * rootDir is not passed on; the standard service is built from config alone.
	 */
	public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
		return new StandardArchiveDeployServiceImpl(config);
	}

	public CFThreadHandler getCFThreadHandler() {
		return cfThreadHandler;
	}
}
