package coldfusion.runtime;

/**
 * Names one session: its application and its id within that application.
 */
public class SessionKeyObject {

    private final String appName;
    private final String sessionId;

    public SessionKeyObject(String appName, String sessionId) {
        this.appName = appName;
        this.sessionId = sessionId;
    }

    public String getAppName() {
        return appName;
    }

    public String getSessionId() {
        return sessionId;
    }
}
