package rest;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;REST folder&gt;/rest/Bye.cfc: a REST component
 * without a restpath, so at its path under the folder, that answers "bye".
 */
@CFComponent.Attributes({ "rest", "true" })
public class Bye extends CFComponent {

    public final UDFMethod say = new UDFMethod("say", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "GET") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return "bye";
        }
    };
}
