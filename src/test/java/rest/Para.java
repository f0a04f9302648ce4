package rest;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;REST folder&gt;/rest/Para.cfc: a REST component at
 * "para" whose skeleton is first made by the start of its application.
 */
@CFComponent.Attributes({ "rest", "true", "restpath", "para" })
public class Para extends CFComponent {

    public final UDFMethod say = new UDFMethod("say", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "GET") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return "para";
        }
    };
}
