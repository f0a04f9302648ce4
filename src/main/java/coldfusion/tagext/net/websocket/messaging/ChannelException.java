package coldfusion.tagext.net.websocket.messaging;

/**
 * A failure of a channel's work, such as a listener function that failed.
 */
public class ChannelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
