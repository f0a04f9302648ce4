package coldfusion.runtime;

import javax.servlet.http.HttpSession;

/**
 * A session of a named application kept in the servlet container's HttpSession: the scope is
 * stored there, through a J2eeSessionScopeStub, under the application's name, so that it goes
 * where the container takes its sessions (to disk or another server).
 */
public class J2eeSessionScope extends SessionScope {

    private static final long serialVersionUID = 1L;

    private transient HttpSession session;
    private J2eeSessionScopeStub stub;

    public J2eeSessionScope(HttpSession session, String appName) {
        super(appName);
        this.session = session;
        stub = new J2eeSessionScopeStub(this);
        session.setAttribute(appName, stub);
    }

    public void setHttpServletSession(HttpSession session) {
        this.session = session;
    }

    public void setJ2eeSessionScopeStub(J2eeSessionScopeStub stub) {
        this.stub = stub;
    }

    /**
     * The container's session id.
     */
    public String getSessionId() {
        return session.getId();
    }

    public void CleanUp() {
        try {
            session.removeAttribute(getAppName());
        } catch (IllegalStateException e) {
            // the container has already ended the HttpSession
        }
    }
}
