/*
 * Sets the demo application's settings in its this scope when it is constructed, and exposes four
 * lifecycle handlers as UDFMethod fields. Each handler only appends a label to the static events
 * list. The end events add the application name or the session id, so tests can read which calls
 * the server made and in what order. The noram and other applications extend this class, so they
 * share the handlers and the same list.
 */
package demo;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/demo/Application.cfc: the application
 * "demo", with short timeouts and session cookie settings; its events are recorded in events.
 */
public class Application extends CFComponent {

    /**
     * Static, so entries stay across instances, subclasses and tests until something clears the
     * list; it is synchronized so that adds from more than one thread are kept.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public final UDFMethod onApplicationStart = new UDFMethod("onApplicationStart", "RETURNTYPE", "boolean") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            events.add("onApplicationStart");
            return Boolean.TRUE;
        }
    };

    /**
     * The PARAMETERS entry names the argument applicationScope, and that is the key invoke reads
     * from the arguments map.
     */
    public final UDFMethod onApplicationEnd = new UDFMethod("onApplicationEnd",
            "PARAMETERS", new Object[] { new AttributeCollection("NAME", "applicationScope") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            events.add("onApplicationEnd:" + ((ApplicationScope) arguments.get("applicationScope")).getName());
            return null;
        }
    };

    public final UDFMethod onSessionStart = new UDFMethod("onSessionStart") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            events.add("onSessionStart");
            return null;
        }
    };

    /**
     * Its two declared parameters give the arguments map the keys sessionScope and
     * applicationScope; only the session id is recorded.
     */
    public final UDFMethod onSessionEnd = new UDFMethod("onSessionEnd",
            "PARAMETERS", new Object[] { new AttributeCollection("NAME", "sessionScope"), new AttributeCollection("NAME", "applicationScope") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            events.add("onSessionEnd:" + ((SessionScope) arguments.get("sessionScope")).getSessionId());
            return null;
        }
    };

    public Application() {
        thisScope.put("name", "demo");
        // Timeouts are fractions of a day: 2/86400 is two seconds for the application, and 1/86400
        // below is one second for the session.
        thisScope.put("applicationTimeout", 2 / 86400.0);
        thisScope.put("sessionManagement", Boolean.TRUE);
        thisScope.put("sessionTimeout", 1 / 86400.0);
        Struct cookie = new Struct();
        cookie.put("timeout", 1);
        cookie.put("httpOnly", Boolean.TRUE);
        cookie.put("secure", Boolean.TRUE);
        cookie.put("domain", " .example.test ");
        cookie.put("disableUpdate", Boolean.TRUE);
        thisScope.put("sessionCookie", cookie);
    }
}
