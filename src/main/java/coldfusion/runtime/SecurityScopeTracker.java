package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * The logins of the applications' users, by the key an application's authorization cookie
 * (CFAUTHORIZATION_&lt;application&gt;) holds. The login tags are absent from the server, so
 * none is kept.
 */
public class SecurityScopeTracker {

    private static final SecurityScopeTracker instance = new SecurityScopeTracker();

    public static SecurityScopeTracker getInstance() {
        return instance;
    }

    /**
     * The login the key stands for: none is kept, so null.
     */
    public SecurityTable getSecurity(String key) {
        return null;
    }

    /**
     * The name of the current application's authorization cookie.
     */
    public static String getAppSecureCookieName() {
        return "CFAUTHORIZATION_" + FusionContext.getCurrent().getApplicationName();
    }

    /**
     * The value of the page's request's authorization cookie; null when it has none.
     */
    public static String getSecurityCookie(PageContext pageContext) {
        return AppHelper.cookie((HttpServletRequest) pageContext.getRequest(), getAppSecureCookieName());
    }
}
