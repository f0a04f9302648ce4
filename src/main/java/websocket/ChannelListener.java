package websocket;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/websocket/ChannelListener.cfc, the
 * server's base websocket channel listener (ChannelConstants.ListenerBaseComponent): the listener
 * of a channel that names none, and the component channel listeners extend. It lets every client
 * subscribe and publish, sends every message to every subscriber as it was published, and does
 * nothing after an unsubscribe.
 */
public class ChannelListener extends CFComponent {

    public final UDFMethod allowSubscribe = function("allowSubscribe", "boolean", "subscriberInfo");
    public final UDFMethod allowPublish = function("allowPublish", "boolean", "publisherInfo");
    public final UDFMethod beforePublish = function("beforePublish", "any", "message", "publisherInfo");
    public final UDFMethod canSendMessage = function("canSendMessage", "boolean", "message", "subscriberInfo", "publisherInfo");
    public final UDFMethod beforeSendMessage = function("beforeSendMessage", "any", "message", "subscriberInfo");
    public final UDFMethod afterUnsubscribe = function("afterUnsubscribe", "void", "subscriberInfo");

    /**
     * A function that answers yes (returntype boolean), gives its message back (any) or does
     * nothing (void).
     */
    private static UDFMethod function(String name, final String returnType, String... parameters) {
        Object[] metadata = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            metadata[i] = new AttributeCollection("NAME", parameters[i]);
        return new UDFMethod(name, "RETURNTYPE", returnType, "PARAMETERS", metadata) {
            public Object invoke(Map arguments, NeoPageContext pageContext) {
                return returnType.equals("boolean") ? Boolean.TRUE : arguments.get("message");
            }
        };
    }
}
