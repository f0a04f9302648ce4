package other;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/other/Application.cfc, which extends
 * demo/Application.cfc: the application "other".
 */
public class Application extends demo.Application {

    public Application() {
        thisScope.put("name", "other");
    }
}
