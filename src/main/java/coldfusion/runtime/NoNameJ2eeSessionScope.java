/*
 * Backs the unnamed application's session scope with HttpSession attributes: bind, unbind and
 * resolve write, remove and read them directly, each first marking the scope as accessed.
 */
package coldfusion.runtime;

import coldfusion.util.EnumerationIterator;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * The session of the unnamed application in the servlet container's HttpSession: its variables
 * are the HttpSession's attributes.
 */
public class NoNameJ2eeSessionScope extends SessionScope {

    private static final long serialVersionUID = 1L;

    /**
     * The HttpSession is transient, so it is not written when the scope is serialized.
     */
    private final transient HttpSession session;

    public NoNameJ2eeSessionScope(HttpSession session) {
        super("");
        this.session = session;
    }

    protected void bind(String name, Object value) {
        setLastAccess();
        session.setAttribute(name, value);
    }

    protected void unbind(String name) {
        setLastAccess();
        session.removeAttribute(name);
    }

    protected Object resolve(String name) {
        setLastAccess();
        return session.getAttribute(name);
    }

    public Iterator getNames() {
        // Lists every HttpSession attribute, including ones other code set, and does not mark
        // access.
        return new EnumerationIterator(session.getAttributeNames());
    }

    public String getSessionId() {
        return session.getId();
    }
}
