package rest;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;REST folder&gt;/rest/Orders.cfc: a REST component at
 * "orders" whose skeleton is first made by the start of the default application.
 */
@CFComponent.Attributes({ "rest", "true", "restpath", "orders" })
public class Orders extends CFComponent {

    public final UDFMethod list = new UDFMethod("list", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "GET") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return "orders";
        }
    };
}
