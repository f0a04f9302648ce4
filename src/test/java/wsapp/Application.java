package wsapp;

import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/wsapp/Application.cfc: the application
 * "wsapp" with the websocket channels news (listener NewsListener) and stocks (the base
 * listener); onWSAuthenticate lets in the password "secret".
 */
public class Application extends CFComponent {

    public final UDFMethod onWSAuthenticate = new UDFMethod("onWSAuthenticate", "PARAMETERS", new Object[] {
            new AttributeCollection("NAME", "username"), new AttributeCollection("NAME", "password"),
            new AttributeCollection("NAME", "connectionInfo") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            boolean ok = "secret".equals(arguments.get("password"));
            ((Map) arguments.get("connectionInfo")).put("authenticated", ok);
            return ok;
        }
    };

    public Application() {
        thisScope.put("name", "wsapp");
        Array channels = new Array();
        channels.add(channel("news", "NewsListener"));
        channels.add(channel("stocks", null));
        thisScope.put("wschannels", channels);
    }

    private static Struct channel(String name, String listener) {
        Struct channel = new Struct();
        channel.put("name", name);
        channel.put("cfclistener", listener);
        return channel;
    }
}
