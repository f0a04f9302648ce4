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

    /**
     * More about the error than its message: the message of the error that caused it; "" when
     * none did.
     */
    public String getDetail() {
        return getCause() == null ? "" : String.valueOf(getCause().getMessage());
    }
}
