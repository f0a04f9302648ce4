package rest;

import coldfusion.runtime.CFComponent;

/**
 * Stands in for the compiler's output of &lt;REST folder&gt;/rest/Application.cfc: the application
 * "restdemo".
 */
public class Application extends CFComponent {

    public Application() {
        thisScope.put("name", "restdemo");
    }
}
