/*
 * Supplies the JSP page context for one request at a time: initialize stores the servlet, request
 * and response, and release drops them along with the page scope so the object can be reused. Page
 * attributes live in a private Hashtable, while request, session and application attributes are
 * read and written straight on the HttpServletRequest, HttpSession and ServletContext. Lookups by
 * name search those four scopes in page-to-application order. Methods that touch the request or
 * response work only between initialize and release.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * The page context of a request: its servlet objects, the attributes of the page, request,
 * session and application scopes, and the page's writer (a CFOutput over the response). There is
 * no expression language here.
 */
public class NeoPageContext extends PageContext {

    /**
     * This order fixes the search order of getAttributesScope and findAttribute.
     */
    private static final int[] SCOPES = { PAGE_SCOPE, REQUEST_SCOPE, SESSION_SCOPE, APPLICATION_SCOPE };

    private final ServletContext servletContext;
    /**
     * Hashtable takes no null values; setAttribute turns a null value into a removal, so none
     * reaches it.
     */
    private final Hashtable<String, Object> page = new Hashtable<String, Object>();
    private Servlet servlet;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private JspWriter out;

    public NeoPageContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * Casts to the HTTP types, so a plain ServletRequest or ServletResponse throws
     * ClassCastException; clearing out makes getOut build a fresh writer over this response.
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
        this.servlet = servlet;
        this.request = (HttpServletRequest) request;
        this.response = (HttpServletResponse) response;
        out = null;
    }

    public void release() {
        page.clear();
        out = null;
        servlet = null;
        request = null;
        response = null;
    }

    public HttpSession getSession() {
        // false: returns null when no session exists rather than creating one.
        return request.getSession(false);
    }

    public Object getPage() {
        return servlet;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    /**
     * The exception of an error page; the server's pages are never error pages.
     */
    public Exception getException() {
        return null;
    }

    public ServletConfig getServletConfig() {
        // Null while no servlet is set, before initialize or after release.
        return servlet == null ? null : servlet.getServletConfig();
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void forward(String path) throws ServletException, IOException {
        request.getRequestDispatcher(path).forward(request, response);
    }

    public void include(String path) throws ServletException, IOException {
        include(path, true);
    }

    public void include(String path, boolean flush) throws ServletException, IOException {
        // Flushing first sends the response's buffered output before the included resource writes.
        if (flush)
            response.flushBuffer();
        request.getRequestDispatcher(path).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException {
        // Every failure is rethrown wrapped in ServletException; no error page is used.
        throw new ServletException(t);
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, PAGE_SCOPE);
    }

    public void setAttribute(String name, Object value, int scope) {
        // A scope number other than page, request or session writes to the application; the
        // session scope creates a session if none exists.
        if (value == null)
            removeAttribute(name, scope);
        else if (scope == PAGE_SCOPE)
            page.put(name, value);
        else if (scope == REQUEST_SCOPE)
            request.setAttribute(name, value);
        else if (scope == SESSION_SCOPE)
            request.getSession(true).setAttribute(name, value);
        else
            servletContext.setAttribute(name, value);
    }

    public Object getAttribute(String name) {
        return getAttribute(name, PAGE_SCOPE);
    }

    public Object getAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE)
            return page.get(name);
        if (scope == REQUEST_SCOPE)
            return request.getAttribute(name);
        // Reading the session scope never creates a session; without one it gives null.
        if (scope == SESSION_SCOPE)
            return getSession() == null ? null : getSession().getAttribute(name);
        return servletContext.getAttribute(name);
    }

    public Object findAttribute(String name) {
        int scope = getAttributesScope(name);
        // 0 matches no JSP scope constant, so it marks a name found nowhere.
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name) {
        for (int scope : SCOPES)
            removeAttribute(name, scope);
    }

    /**
     * Unlike get and set, an unknown scope number removes nothing here, and a missing session is
     * skipped.
     */
    public void removeAttribute(String name, int scope) {
        if (scope == PAGE_SCOPE)
            page.remove(name);
        else if (scope == REQUEST_SCOPE)
            request.removeAttribute(name);
        else if (scope == SESSION_SCOPE && getSession() != null)
            getSession().removeAttribute(name);
        else if (scope == APPLICATION_SCOPE)
            servletContext.removeAttribute(name);
    }

    /**
     * The first scope, from page to application, that holds the name; 0 when none does.
     */
    public int getAttributesScope(String name) {
        for (int scope : SCOPES) {
            // E.g. a name set in both request and application returns REQUEST_SCOPE, so
            // findAttribute yields the request's value.
            if (getAttribute(name, scope) != null)
                return scope;
        }
        return 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope) {
        if (scope == PAGE_SCOPE)
            return page.keys();
        if (scope == REQUEST_SCOPE)
            return request.getAttributeNames();
        if (scope == SESSION_SCOPE)
            return getSession() == null ? Collections.<String>emptyEnumeration() : getSession().getAttributeNames();
        return servletContext.getAttributeNames();
    }

    /**
     * The page's writer, made at the first call.
     */
    public JspWriter getOut() {
        // Created lazily; initialize and release reset out, so each request gets its own CFOutput.
        if (out == null)
            out = new CFOutput(response);
        return out;
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        // The page has no expression language, so all three EL accessors throw.
        throw new UnsupportedOperationException();
    }

    public VariableResolver getVariableResolver() {
        throw new UnsupportedOperationException();
    }

    public ELContext getELContext() {
        throw new UnsupportedOperationException();
    }

    /**
     * The page's built-in scope of that name: "CGI" (the request's CGI variables); null for any
     * other.
     */
    public Scope SymTab_findBuiltinScope(String name) {
        // Case-insensitive, and builds a new CgiScope on each call.
        return "CGI".equalsIgnoreCase(name) ? new CgiScope() : null;
    }
}
