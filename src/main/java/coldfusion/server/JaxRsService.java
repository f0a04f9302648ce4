/*
 * Declares the contract for registering, refreshing, updating and unregistering REST applications
 * keyed by their application path. It also exposes the path-to-mapping table and the registered
 * services. The register and update methods are overloaded, with the longer forms adding flags for
 * resources, connectors and install, and all of them declare Exception.
 */
package coldfusion.server;

import coldfusion.util.FastHashtable;

import java.util.Map;

public interface JaxRsService extends Service {
	
	public Map<String, String> getMappings();

	public FastHashtable getRestServices();
	
	public void unregisterApplication(String appPath);
	
	public void refreshApplication(String appPath) throws Exception;
	
	public void registerApplication(String appPath, String serviceMapping) throws Exception;
	public void registerApplication(String appPath, String serviceMapping, boolean install) throws Exception;
	
	public void updateApplication(String appPath, String newAppPath, String serviceMapping) throws Exception;
	public void updateApplication(String appPath, String newAppPath, String serviceMapping, boolean updateResources, boolean isConnectorsUpdation) throws Exception;
	public void updateApplication(String appPath, String newAppPath, String serviceMapping, boolean updateResources, boolean isConnectorsUpdation, boolean install) throws Exception;

	public String getDefaultApp();
}
