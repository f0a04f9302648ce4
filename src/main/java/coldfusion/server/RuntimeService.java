package coldfusion.server;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * The runtime settings of the server: where its root and the web root lie, and how template paths
 * resolve.
 */
public interface RuntimeService extends Service {

    /**
     * The server root folder, which holds the services' config files.
     */
    public String getRootDir();

    /**
     * The file system path of a path under the web root.
     */
    public String getRealPath(String path);

    /**
     * The file of a template path under the web root.
     */
    public File resolveTemplatePath(String path);

    /**
     * Whether templates, once loaded, are taken as unchanged without checking their files.
     */
    public boolean isTrustedCache();

    /**
     * Whether requests outside a named application are refused.
     */
    public boolean isDisableUnnamedApplication();

    /**
     * Whether sessions are the servlet container's HttpSessions rather than the server's own,
     * tracked by the CFID and CFTOKEN cookies.
     */
    public boolean isUseJ2eeSession();

    /**
     * Whether ram:// files may be used.
     */
    public boolean isInMemoryFileSystemEnabled();

    /**
     * The most megabytes all applications' ram:// files may hold together.
     */
    public int getInMemoryFileSystemLimit();

    /**
     * The most megabytes one application's ram:// files may hold.
     */
    public int getInMemoryFileSystemAppLimit();

    /**
     * Whether applications may not change the CFID, CFTOKEN and CFAUTHORIZATION cookies.
     */
    public boolean isCFInternalCookiesDisableUpdate();

    public boolean isHttpOnlySessionCookie();

    public boolean isSecureSessionCookie();

    /**
     * The max age of the session cookies, in seconds (-1: until the browser closes).
     */
    public int getSessionCookieTimeout();

    /**
     * The domain of the session cookies; empty for the request's host.
     */
    public String getSessionCookieDomain();

    /**
     * Whether requests are given a time limit.
     */
    public boolean timeoutRequests();

    /**
     * The time limit of requests, in seconds.
     */
    public long getRequestTimeoutLimit();

    /**
     * The file system path of a path under the root of the given web application.
     */
    public String getRealPath(ServletContext context, String path);

    /**
     * The file of a dotted name with the extension, such as "api.Hello" and ".cfc" for
     * /api/Hello.cfc (see resolveTemplatePath); null when there is none.
     */
    public File resolveTemplateName(String name, String ext);
}
