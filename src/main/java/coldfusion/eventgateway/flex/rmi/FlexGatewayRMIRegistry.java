package coldfusion.eventgateway.flex.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;

/*
 * Registry exists on port 1099 for the entire life of the JVM
 */
public class FlexGatewayRMIRegistry {
	private static boolean registry_running = false;
	
	public static final String CF_GATEWAY = "cfeventgateway/";
	public static final String FLEX_ADAPTER = "cfeventadapter/";
	
	public static synchronized void startRegistry(int port) {
		if(!registry_running) {
            try {
            	LocateRegistry.createRegistry(port);
                System.out.println("RMI Registry started and listening on port " + port);
                registry_running = true;
            } catch(ExportException exportex) {
            	//according to the Javadocs, this means the registry is already running
               registry_running = true;
            } catch(RemoteException e) {
                // The flag stays false here, so a later call retries.
                System.out.println("RMI Registry failed to start: " + e.toString());
            }
        }
	}
	public static void startRegistry() {
		startRegistry(1099);
	}
	public static void forceStartRegistry() {
		// Clearing the flag makes startRegistry try createRegistry again; if port 1099 already has
		// a registry, the ExportException path sets the flag back.
		registry_running = false;
		startRegistry(1099);
	}	
}
