package coldfusion.util;

/**
 * Carries a checked exception through code that may throw only unchecked ones; its message is the
 * cause's.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
