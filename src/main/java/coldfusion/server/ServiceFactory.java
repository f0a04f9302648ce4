/*
 * Holds one static reference per server service. Each setter stores an instance, and each getter
 * returns it through check, which throws ServiceNotAvailableException while the field is null.
 * Setting a field back to null makes its getter throw again. Two separate fields hold a
 * GraphingService, so the plain and the new graphing getters each return only their own instance.
 */
package coldfusion.server;

import coldfusion.monitor.MonitoringService;

/**
 * The registry of the server's services. CfmServlet sets each service when the server starts; a
 * getter for a service that is not set throws ServiceNotAvailableException.
 */
public class ServiceFactory {

    private static RuntimeService runtimeService;
    private static SchedulerService schedulerService;
    private static MonitoringService monitoringService;
    private static SecurityService securityService;
    private static DataSourceService dataSourceService;
    private static ArchiveDeployService archiveDeployService;
    private static GraphingService graphingService;
    /**
     * This field is independent of graphingService. Setting one never fills the other, and a
     * missing one is reported under the name "NewGraphingService".
     */
    private static GraphingService newGraphingService;
    private static LoggingService loggingService;
    private static WebSocketService websocketService;
    private static CronService cronService;

    /**
     * Before setRuntimeService is called, this throws with the message "RuntimeService is not
     * available".
     */
    public static RuntimeService getRuntimeService() {
        return check(runtimeService, "RuntimeService");
    }

    /**
     * A later call replaces the stored service. Passing null makes getRuntimeService throw again.
     */
    public static void setRuntimeService(RuntimeService service) {
        runtimeService = service;
    }

    public static SchedulerService getSchedulerService() {
        return check(schedulerService, "SchedulerService");
    }

    public static void setSchedulerService(SchedulerService service) {
        schedulerService = service;
    }

    public static MonitoringService getMonitoringService() {
        return check(monitoringService, "MonitoringService");
    }

    public static void setMonitoringService(MonitoringService service) {
        monitoringService = service;
    }

    public static SecurityService getSecurityService() {
        return check(securityService, "SecurityService");
    }

    public static void setSecurityService(SecurityService service) {
        securityService = service;
    }

    public static DataSourceService getDataSourceService() {
        return check(dataSourceService, "DataSourceService");
    }

    public static void setDataSourceService(DataSourceService service) {
        dataSourceService = service;
    }

    public static ArchiveDeployService getArchiveDeployService() {
        return check(archiveDeployService, "ArchiveDeployService");
    }

    public static void setArchiveDeployService(ArchiveDeployService service) {
        archiveDeployService = service;
    }

    public static GraphingService getGraphingService() {
        return check(graphingService, "GraphingService");
    }

    public static void setGraphingService(GraphingService service) {
        graphingService = service;
    }

    /**
     * The graphing service of the interactive charts rendered on the server.
     */
    public static GraphingService getNewGraphingService() {
        return check(newGraphingService, "NewGraphingService");
    }

    public static void setNewGraphingService(GraphingService service) {
        newGraphingService = service;
    }

    public static LoggingService getLoggingService() {
        return check(loggingService, "LoggingService");
    }

    public static void setLoggingService(LoggingService service) {
        loggingService = service;
    }

    public static WebSocketService getWebsocketService() {
        // The name in the message is spelled "WebSocketService", although the getter and setter
        // spell it "Websocket".
        return check(websocketService, "WebSocketService");
    }

    public static void setWebsocketService(WebSocketService service) {
        websocketService = service;
    }

    public static CronService getCronService() {
        return check(cronService, "CronService");
    }

    public static void setCronService(CronService service) {
        cronService = service;
    }

    /**
     * Being generic lets each getter return its own service type without a cast. The same
     * reference that was passed in is returned.
     */
    private static <T> T check(T service, String name) {
        if (service == null)
            throw new ServiceNotAvailableException(name);
        return service;
    }

    /**
     * The exception is unchecked, so code that calls the getters need not declare or catch it.
     */
    public static class ServiceNotAvailableException extends RuntimeException {
        public ServiceNotAvailableException(String name) {
            // The message is the service name followed by " is not available", for example
            // "CronService is not available".
            super(name + " is not available");
        }
    }

    /**
     * This field is a static like the others above and follows the same set-then-get pattern
     * through check.
     */
    private static JaxRsService jaxRsService;

    public static JaxRsService getJaxRsService() {
        return check(jaxRsService, "JaxRsService");
    }

    public static void setJaxRsService(JaxRsService service) {
        jaxRsService = service;
    }
}
