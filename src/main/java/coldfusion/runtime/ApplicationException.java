package coldfusion.runtime;

/**
 * An error in what an application asked the server to do.
 */
public class ApplicationException extends NeoException {

    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
