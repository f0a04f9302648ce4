/*
 * Brings the server up by building each service from its settings file under the server root,
 * publishing it in ServiceFactory and then starting it, in a fixed order from the scheduler to the
 * REST service. The services list is shared by init, start and destroy: a service joins it only
 * once it has started, and destroy stops the list from last to first. If any start throws
 * ServiceException, init stops what already started and fails with ServletException. The static
 * instance is set only when every service is up.
 */
package coldfusion;

import coldfusion.featurerouter.FeatureRouter;
import coldfusion.featurerouter.edition.ServerEdition;
import coldfusion.graph.InteractiveGraphingServiceImpl;
import coldfusion.monitor.MonitoringService;
import coldfusion.rest.JaxRsServiceImpl;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.LoggingService;
import coldfusion.server.SchedulerServiceImpl;
import coldfusion.server.SecurityService;
import coldfusion.server.Service;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSourceServiceImpl;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The server's main servlet. init() starts the server: it creates every service from the config
 * files under the server root, registers it in ServiceFactory and starts it. destroy() stops the
 * services in reverse order.
 */
public class CfmServlet extends HttpServlet {

    /**
     * The server root, under the web application.
     */
    public static final String ROOT_DIR = "/WEB-INF/server";

    /**
     * Set only at the end of a successful init and cleared by destroy, so it is non-null only
     * while every service is running.
     */
    private static CfmServlet cfmServlet;

    /**
     * Holds the started services in start order; destroy walks it from the end.
     */
    private final List<Service> services = new ArrayList<Service>();

    /**
     * Gives null before init has finished or after destroy.
     */
    public static CfmServlet getCfmServlet() {
        return cfmServlet;
    }

    public void init() throws ServletException {
        ServletContext context = getServletContext();
        // Every settings file and path below is resolved against this folder.
        File root = new File(context.getRealPath(ROOT_DIR));
        try {
            // Started first, so it is the last one destroy stops.
            SchedulerServiceImpl scheduler = new SchedulerServiceImpl();
            ServiceFactory.setSchedulerService(scheduler);
            start(scheduler);

            RuntimeServiceImpl runtime = new RuntimeServiceImpl(new File(root, "runtime.xml"), root.getPath(), context);
            ServiceFactory.setRuntimeService(runtime);
            start(runtime);

            // The edition chooses which monitoring, security and archive services are built; the
            // other services are built directly.
            ServerEdition edition = FeatureRouter.getInstance().getServerEdition();
            MonitoringService monitoring = edition.createMonitoringService(new File(root, "monitor.xml"));
            ServiceFactory.setMonitoringService(monitoring);
            start(monitoring);

            SecurityService security = edition.createSecurityService(new File(root, "security.xml"),
                    new File(root, "password.xml"), new File(root, "roles.xml"), root.getPath(), null, context);
            ServiceFactory.setSecurityService(security);
            start(security);

            DataSourceServiceImpl dataSources = new DataSourceServiceImpl(new File(root, "datasource.xml"));
            ServiceFactory.setDataSourceService(dataSources);
            start(dataSources);

            ArchiveDeployService archive = edition.createArchiveDeployService(new File(root, "archive.xml"), root.getPath());
            ServiceFactory.setArchiveDeployService(archive);
            start(archive);

            InteractiveGraphingServiceImpl graphing = new InteractiveGraphingServiceImpl(new File(root, "graphing.xml"),
                    new File(root, "charting").getPath(), context);
            ServiceFactory.setGraphingService(graphing);
            // The one graphing instance is registered under both graphing entries of the factory.
            ServiceFactory.setNewGraphingService(graphing);
            start(graphing);

            LoggingService logging = new LoggingService();
            ServiceFactory.setLoggingService(logging);
            start(logging);

            WebSocketServiceImpl websocket = new WebSocketServiceImpl(new File(root, "websocket.xml"));
            ServiceFactory.setWebsocketService(websocket);
            // The websocket service is loaded and started with the servlet context instead of
            // through start(), so it is added to the list by hand, which lets destroy stop it too.
            websocket.load();
            websocket.start(context);
            services.add(websocket);

            // Called only to set up the shared instance with the root path; the instance it
            // returns is not used.
            PasswordUtils.getInstance(root.getPath());
            CronServiceImpl cron = new CronServiceImpl(new File(root, "cron.xml"));
            ServiceFactory.setCronService(cron);
            start(cron);

            JaxRsServiceImpl jaxRs = new JaxRsServiceImpl(new File(root, "rest.xml"), context);
            // Loaded before it is registered, while the websocket service above is registered
            // before it is loaded.
            jaxRs.load();
            ServiceFactory.setJaxRsService(jaxRs);
            start(jaxRs);
        } catch (ServiceException e) {
            // Stops only the services already in the list, newest first; cfmServlet stays null.
            destroy();
            throw new ServletException(e);
        }
        cfmServlet = this;
        log("Server started, root " + root);
    }

    /**
     * The service is added only after start returns, so one whose start throws is never stopped by
     * destroy.
     */
    private void start(Service service) throws ServiceException {
        service.start();
        services.add(service);
    }

    public void destroy() {
        // Reverse order, for example scheduler, runtime and monitoring started are stopped as
        // monitoring, runtime, scheduler.
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).stop();
            } catch (Exception e) {
                // A failing stop is logged and the loop goes on, so the remaining services still
                // stop.
                log("Service failed to stop", e);
            }
        }
        // Clearing the list means a second destroy stops nothing again.
        services.clear();
        cfmServlet = null;
        log("Server stopped");
    }
}
