/*
 * Provides one function, hello, which reads its single declared parameter, name, from the
 * arguments map and puts "hello " before it, so ann gives hello ann.
 */
package wsapp;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/wsapp/Echo.cfc: hello(name) greets.
 */
public class Echo extends CFComponent {

    public final UDFMethod hello = new UDFMethod("hello", "PARAMETERS", new Object[] { new AttributeCollection("NAME", "name") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            return "hello " + arguments.get("name");
        }
    };
}
