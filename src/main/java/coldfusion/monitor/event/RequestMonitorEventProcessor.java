package coldfusion.monitor.event;

import coldfusion.monitor.MonitoringServiceImpl;

/**
 * Hands the events of requests to the monitoring service that loaded it.
 */
public class RequestMonitorEventProcessor {

    private static MonitoringServiceImpl monitoringService;

    public static void load(MonitoringServiceImpl service) {
        monitoringService = service;
    }
}
