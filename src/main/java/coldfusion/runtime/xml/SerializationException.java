package coldfusion.runtime.xml;

/**
 * A value that could not be written as XML.
 */
public class SerializationException extends Exception {

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
