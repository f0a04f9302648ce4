package coldfusion.runtime;

/**
 * An application event handler of Application.cfc failed; name is the event.
 */
public class EventHandlerException extends ApplicationException {
    public String name;

    public EventHandlerException(String name, Throwable cause) {
        super(cause);
        this.name = name;
    }
}
