package coldfusion.tagext.net.websocket.messaging;

/**
 * The names the channels use.
 */
public class ChannelConstants {

    /**
     * The dotted name of the server's base listener component, &lt;web root&gt;/websocket/ChannelListener.cfc.
     */
    public static final String ListenerBaseComponent = "websocket.ChannelListener";
}
