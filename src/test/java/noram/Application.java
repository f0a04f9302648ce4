package noram;

import coldfusion.runtime.Struct;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/noram/Application.cfc, which extends
 * demo/Application.cfc: the application "noram", whose in-memory file system is off.
 */
public class Application extends demo.Application {

    public Application() {
        thisScope.put("name", "noram");
        Struct ram = new Struct();
        ram.put("enabled", Boolean.FALSE);
        thisScope.put("inMemoryFileSystem", ram);
    }
}
