package coldfusion.server;

/**
 * A server service: CfmServlet creates each one, registers it in ServiceFactory, starts it when
 * the server starts and stops it when the server stops.
 */
public interface Service {

    public void start() throws ServiceException;

    public void stop() throws ServiceException;
}
