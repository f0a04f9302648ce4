package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import java.security.Permission;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the server's tag handlers, run as a compiled page runs a JSP tag over its
 * NeoPageContext: setPageContext, setParent, the attribute setters, doStartTag, the body,
 * doEndTag, release. It holds what the tags use of the page: the page context, the writer that
 * was current when the tag started (out), the request and the request's FusionContext.
 */
public abstract class GenericTag extends BodyTagSupport {

    protected JspWriter out;
    protected HttpServletRequest request;
    protected FusionContext fContext;

    public void setPageContext(PageContext pageContext) {
        super.setPageContext(pageContext);
        out = pageContext.getOut();
        request = (HttpServletRequest) pageContext.getRequest();
        fContext = FusionContext.getCurrent();
    }

    /**
     * The permission a page needs to run the tag; null: none.
     */
    protected Permission getPermission() {
        return null;
    }

    /**
     * Called by a tag when it starts its work: with a security manager installed, a tag whose
     * permission the page lacks is refused with SecurityException.
     */
    protected void onTagStart() {
        SecurityManager securityManager = System.getSecurityManager();
        Permission permission = getPermission();
        if (securityManager != null && permission != null)
            securityManager.checkPermission(permission);
    }

    /**
     * Called by a tag when it has done its work.
     */
    protected void onTagEnd() {
    }

    /**
     * The tag's name in a page: "cf" and the handler's class name without "Tag", in lower case,
     * such as "cfchart" for ChartTag.
     */
    public String getTagPublicName() {
        return "cf" + getClass().getSimpleName().replaceAll("Tag$", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Writes a message to the server log at debug level.
     */
    protected void debug(String message) {
        CFLogs.SERVER_LOG.debug(getTagPublicName() + ": " + message);
    }

    public void release() {
        out = null;
        request = null;
        fContext = null;
        super.release();
    }
}
