package coldfusion.runtime;

/**
 * A search for a variable by name in a scope: the name, and whether and what was found.
 */
public class ScopeSearchResult {

    private final String key;
    private boolean found;
    private Object result;

    public ScopeSearchResult(String key) {
        this.key = key;
    }

    public String getCanonicalUnifiedKey() {
        return key;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
