package coldfusion.server;

/**
 * Thrown when a service cannot start, stop, load or store its configuration.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
