/*
 * Only the path, the attributes and the character encoding hold any state. Every other method
 * answers as a request with nothing in it would: null, -1, 0, false, the default locale or an
 * empty collection. Methods that need a session, a login, a protocol upgrade or asynchronous mode
 * throw instead. Callers must expect null from getInputStream, getReader, getServletContext and
 * getRequestDispatcher.
 */
package coldfusion.cfc;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request of a call the server makes itself, with no HTTP request behind it (a component's
 * function run for a websocket message or while a REST application is scanned): a request for
 * the page at a path, with attributes and a character encoding, and no headers, parameters,
 * cookies, body, user or session.
 */
public class DummyHttpServletRequest implements HttpServletRequest {

    /**
     * May be null; then the servlet path and URI are null and getRequestURL gives an empty buffer.
     */
    private final String path;
    /**
     * A Hashtable takes no null keys or values, which is why setAttribute removes on a null value;
     * a null name throws NullPointerException.
     */
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /**
     * Null until set, which the servlet API reads as no encoding given.
     */
    private String characterEncoding;

    /**
     * @param path the page's path, which is the request's servlet path and URI
     */
    public DummyHttpServletRequest(String path) {
        this.path = path;
    }

    public Object getAttribute(String name) {
        // Null for a name never set or removed.
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        // An enumeration over the live table, not a copy.
        return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
        // Setting null removes the attribute, as the servlet API defines setAttribute(name, null).
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String env) {
        // Kept as given, with no check that the encoding exists.
        characterEncoding = env;
    }

    public String getServletPath() {
        // The same path serves as servlet path and URI, which fits the empty context path and null
        // path info.
        return path;
    }

    public String getRequestURI() {
        return path;
    }

    public StringBuffer getRequestURL() {
        // A new buffer each call, so a caller may append to it without changing the request.
        return new StringBuffer(path == null ? "" : path);
    }

    public String getContextPath() {
        // An empty context path means the root context, so URI equals servlet path.
        return "";
    }

    public String getHeader(String name) {
        return null;
    }

    public Enumeration<String> getHeaders(String name) {
        return Collections.emptyEnumeration();
    }

    public Enumeration<String> getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    public long getDateHeader(String name) {
        // -1 is the servlet API's answer for a header that is absent; getIntHeader follows the
        // same rule.
        return -1;
    }

    public int getIntHeader(String name) {
        return -1;
    }

    public String getParameter(String name) {
        return null;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.emptyEnumeration();
    }

    public String[] getParameterValues(String name) {
        return null;
    }

    public Map<String, String[]> getParameterMap() {
        // Empty and immutable, like the other parameter answers.
        return Collections.emptyMap();
    }

    public Cookie[] getCookies() {
        // Null rather than an empty array, as the API gives when no cookies were sent.
        return null;
    }

    public Locale getLocale() {
        // The JVM default locale; getLocales gives a one-element enumeration of the same locale.
        return Locale.getDefault();
    }

    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singleton(Locale.getDefault()));
    }

    public HttpSession getSession(boolean create) {
        // No session is made even when create is true.
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public String changeSessionId() {
        // Throws as the API requires when the request has no session.
        throw new IllegalStateException("no session");
    }

    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }

    public int getContentLength() {
        // -1 means the length is unknown; getContentLengthLong agrees.
        return -1;
    }

    public long getContentLengthLong() {
        return -1;
    }

    public ServletInputStream getInputStream() {
        // No body exists, so both the stream and the reader are null.
        return null;
    }

    public BufferedReader getReader() {
        return null;
    }

    public Collection<Part> getParts() {
        return Collections.emptyList();
    }

    public Part getPart(String name) {
        return null;
    }

    public boolean authenticate(HttpServletResponse response) {
        // Answers false without writing anything to the response.
        return false;
    }

    public void login(String username, String password) throws ServletException {
        throw new ServletException("no login in a call without a request");
    }

    public void logout() {
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws ServletException {
        throw new ServletException("no upgrade in a call without a request");
    }

    public AsyncContext startAsync() {
        // Throws, which matches isAsyncSupported returning false.
        throw new IllegalStateException("no asynchronous calls");
    }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        throw new IllegalStateException("no asynchronous calls");
    }

    public boolean isAsyncStarted() {
        return false;
    }

    public boolean isAsyncSupported() {
        return false;
    }

    public AsyncContext getAsyncContext() {
        throw new IllegalStateException("no asynchronous calls");
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public String getAuthType() {
        return null;
    }

    public String getMethod() {
        return null;
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getQueryString() {
        return null;
    }

    public String getContentType() {
        return null;
    }

    public String getProtocol() {
        return null;
    }

    public String getScheme() {
        return null;
    }

    public String getServerName() {
        return null;
    }

    public int getServerPort() {
        // No connection exists, so ports are 0 and addresses and names null.
        return 0;
    }

    public String getRemoteAddr() {
        return null;
    }

    public String getRemoteHost() {
        return null;
    }

    public int getRemotePort() {
        return 0;
    }

    public String getLocalName() {
        return null;
    }

    public String getLocalAddr() {
        return null;
    }

    public int getLocalPort() {
        return 0;
    }

    public ServletContext getServletContext() {
        // Null, so code that needs the servlet context cannot reach it through this request.
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public String getRealPath(String path) {
        return null;
    }
}
