import coldfusion.runtime.CFComponent;

/**
 * Stands in for the compiler's output of the Application.cfc at the root of a REST folder: the
 * application "rootapp".
 */
public class Application extends CFComponent {

    public Application() {
        thisScope.put("name", "rootapp");
    }
}
