package coldfusion.runtime;

/**
 * A session of a caller that is not a browser (such as an event gateway), found by the id the
 * caller gives.
 */
public class EventSessionScope extends SessionScope {

    private static final long serialVersionUID = 1L;

    private String sessionId;

    public EventSessionScope(String appName) {
        super(appName);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
