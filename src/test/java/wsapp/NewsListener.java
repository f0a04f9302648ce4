package wsapp;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/wsapp/NewsListener.cfc, which extends
 * the base listener: it refuses channels whose name ends with "private", wraps published
 * messages in brackets, adds "!" to each message sent, and records the channel of each
 * unsubscribe in unsubscribed.
 */
public class NewsListener extends websocket.ChannelListener {

    public static final List<Object> unsubscribed = Collections.synchronizedList(new ArrayList<Object>());

    private static final AttributeCollection MESSAGE = new AttributeCollection("NAME", "message");
    private static final AttributeCollection INFO = new AttributeCollection("NAME", "info");

    public final UDFMethod allowSubscribe = new UDFMethod("allowSubscribe", "PARAMETERS", new Object[] { INFO }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return !((String) ((Map) arguments.get("info")).get("channelname")).endsWith("private");
        }
    };

    public final UDFMethod beforePublish = new UDFMethod("beforePublish", "PARAMETERS", new Object[] { MESSAGE, INFO }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return "[" + arguments.get("message") + "]";
        }
    };

    public final UDFMethod beforeSendMessage = new UDFMethod("beforeSendMessage", "PARAMETERS", new Object[] { MESSAGE, INFO }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return arguments.get("message") + "!";
        }
    };

    public final UDFMethod afterUnsubscribe = new UDFMethod("afterUnsubscribe", "PARAMETERS", new Object[] { INFO }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            unsubscribed.add(((Map) arguments.get("info")).get("channelname"));
            return null;
        }
    };
}
