package bigram;

import coldfusion.runtime.Struct;

/**
 * Stands in for the compiler's output of &lt;web root&gt;/bigram/Application.cfc, which extends
 * demo/Application.cfc: the application "bigram", whose in-memory file system holds 2048 MB.
 */
public class Application extends demo.Application {

    public Application() {
        thisScope.put("name", "bigram");
        Struct ram = new Struct();
        ram.put("size", 2048);
        thisScope.put("inMemoryFileSystem", ram);
    }
}
