package coldfusion.runtime;

/**
 * A session the server keeps itself, found by the CFID and CFTOKEN cookies.
 */
public class MemorySessionScope extends SessionScope {

    private static final long serialVersionUID = 1L;

    public MemorySessionScope(String appName) {
        super(appName);
    }
}
