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

    public static RuntimeService getRuntimeService() {
        return check(runtimeService, "RuntimeService");
    }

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

    private static <T> T check(T service, String name) {
        if (service == null)
            throw new ServiceNotAvailableException(name);
        return service;
    }

    public static class ServiceNotAvailableException extends RuntimeException {
        public ServiceNotAvailableException(String name) {
            super(name + " is not available");
        }
    }

    private static JaxRsService jaxRsService;

    public static JaxRsService getJaxRsService() {
        return check(jaxRsService, "JaxRsService");
    }

    public static void setJaxRsService(JaxRsService service) {
        jaxRsService = service;
    }
}
