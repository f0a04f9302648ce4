/*
 * Exposes CGI variables as a read-only scope whose values are computed from the current request at
 * lookup time. resolve first maps known names to request properties or, in standalone mode, to
 * request attributes, and applies cross-site protection to those only when script protection
 * covers CGI. Failing that, it tries the header of the same name, which is always protected.
 * Outside JRun it then tries the name with underscores turned into hyphens and, for HTTP_ names,
 * the header after that prefix. The fixed name table drives enumeration, size and containment, and
 * unresolved names read as the empty string.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public final class CgiScope extends Scope
{
  /**
   * The names reported by getNames and size. containsName always treats them as present, even when
   * the request has no value for them.
   */
  private static final String[] names = { "AUTH_PASSWORD", "AUTH_TYPE", "AUTH_USER", "CERT_COOKIE", "CERT_FLAGS", "CERT_ISSUER", "CERT_KEYSIZE", "CERT_SECRETKEYSIZE", "CERT_SERIALNUMBER", "CERT_SERVER_ISSUER", "CERT_SERVER_SUBJECT", "CERT_SUBJECT", "CF_TEMPLATE_PATH", "CONTENT_LENGTH", "CONTENT_TYPE", "CONTEXT_PATH", "GATEWAY_INTERFACE", 
    "HTTP_ACCEPT", "HTTP_ACCEPT_ENCODING", "HTTP_ACCEPT_LANGUAGE", "HTTP_CONNECTION", "HTTP_COOKIE", "HTTP_HOST", "HTTP_USER_AGENT", "HTTP_REFERER", "HTTPS", "HTTPS_KEYSIZE", "HTTPS_SECRETKEYSIZE", "HTTPS_SERVER_ISSUER", "HTTPS_SERVER_SUBJECT", "PATH_INFO", "PATH_TRANSLATED", "QUERY_STRING", "REMOTE_ADDR", "REMOTE_HOST", "REMOTE_USER", "REQUEST_METHOD", "SCRIPT_NAME", 
    "SERVER_NAME", "SERVER_PORT", "SERVER_PORT_SECURE", "SERVER_PROTOCOL", "SERVER_SOFTWARE", "WEB_SERVER_API" };

  /**
   * Only the keys are used; each maps to an empty string.
   */
  private static Map cgivars = new HashMap(names.length);
  private static volatile String serverInfo;
  private static boolean isJRun = false;

  static
  {
    for (int i = 0; i < names.length; i++)
      cgivars.put(names[i], "");
  }

  /**
   * Writes and removals are refused, because every value comes from the request.
   */
  protected void bindName(String name, Object value)
  {
    throw new UnsupportedOperationException();
  }

  protected void unbindName(String name)
  {
    throw new UnsupportedOperationException();
  }

  private Object resolve(String name)
  {
    FusionContext fusionContext = FusionContext.getCurrent();
    // Outside a request nothing can be resolved, so resolveName turns every name into "".
    if (fusionContext == null) {
      return null;
    }
    HttpServletRequest request = fusionContext.getRequest();
    ServletContext application = fusionContext.getServletContext();

    Object ret = null;

    // Names without an underscore, or starting with one, skip this table of mappings; HTTPS is
    // handled after it.
    if (!(name.indexOf('_') <= 0)) {
      if (name.equalsIgnoreCase("SCRIPT_NAME")) {
        ret = Utils.getContextPath(request) + Utils.getServletPath(request);
      }
      if (name.equalsIgnoreCase("SERVER_NAME")) {
        ret = request.getServerName();
      }
      if (name.equalsIgnoreCase("SERVER_PORT")) {
        ret = String.valueOf(request.getServerPort());
      }
      if (name.equalsIgnoreCase("REMOTE_ADDR")) {
        ret = request.getRemoteAddr();
      }
      if (name.equalsIgnoreCase("REMOTE_HOST")) {
        ret = request.getRemoteHost();
      }
      if (name.equalsIgnoreCase("QUERY_STRING")) {
        ret = Utils.getQueryString(request);
      }
      if (name.equalsIgnoreCase("REQUEST_METHOD")) {
        ret = request.getMethod();
      }
      if (name.equalsIgnoreCase("REQUEST_URI")) {
        ret = Utils.getRequestURI(request);
      }
      if (name.equalsIgnoreCase("SERVER_PROTOCOL")) {
        ret = request.getProtocol();
      }
      if (name.equalsIgnoreCase("PATH_INFO")) {
        ret = Utils.getPathInfo(request);
      }
      if (name.equalsIgnoreCase("PATH_TRANSLATED")) {
        ret = application.getRealPath(request.getServletPath());
      }
      if (name.equalsIgnoreCase("REMOTE_USER")) {
        ret = request.getRemoteUser();
      }
      if (name.equalsIgnoreCase("AUTH_TYPE")) {
        ret = request.getAuthType();
      }
      if (name.equalsIgnoreCase("SERVER_PORT_SECURE")) {
        ret = request.isSecure() ? "1" : "0";
      }
      if (name.equalsIgnoreCase("CF_TEMPLATE_PATH")) {
        ret = application.getRealPath(request.getServletPath());
      }
      if (name.equalsIgnoreCase("CONTEXT_PATH")) {
        ret = Utils.getContextPath(request);
      }

      // Only renames the header looked up later. LAST_MODIFIED matches no mapping, so it reaches
      // the header lookups, where it is tried as "LAST_MODIFIED" and then outside JRun as
      // "LAST-MODIFIED".
      if (name.equalsIgnoreCase("HTTP_IF_MODIFIED_SINCE")) {
        name = "LAST_MODIFIED";
      }
      // In standalone mode, these names are read from request attributes of the same name.
      if(((name.equalsIgnoreCase("CERT_COOKIE"))       ||
    	  (name.equalsIgnoreCase("CERT_FLAGS"))        ||
    	  (name.equalsIgnoreCase("CERT_CERT_ISSUER"))  ||
    	  (name.equalsIgnoreCase("CERT_SUBJECT"))      ||
    	  (name.equalsIgnoreCase("HTTPS_KEYSIZE"))     ||
    	  (name.equalsIgnoreCase("HTTPS_SECRETKEYSIZE"))  ||
    	  (name.equalsIgnoreCase("HTTPS_SERVER_ISSUER"))  ||
    	  (name.equalsIgnoreCase("HTTPS_SERVER_SUBJECT")) ||
    	  (name.equalsIgnoreCase("SERVER_SOFTWARE"))   ||
    	  (name.equalsIgnoreCase("GATEWAY_INTERFACE"))) && (SystemInfo.isStandalone())) {
        ret = (String)request.getAttribute(name);
      }

      if ((name.equalsIgnoreCase("AUTH_USER")) && (SystemInfo.isStandalone())) {
        ret = request.getRemoteUser();
      }
      // In standalone mode, the CERT_ key-size and server names read the matching HTTPS_
      // attributes.
      if ((name.equalsIgnoreCase("CERT_KEYSIZE")) && (SystemInfo.isStandalone())) {
        ret = (String)request.getAttribute("HTTPS_KEYSIZE");
      }
      if ((name.equalsIgnoreCase("CERT_SECRETKEYSIZE")) && (SystemInfo.isStandalone())) {
        ret = (String)request.getAttribute("HTTPS_SECRETKEYSIZE");
      }
      if ((name.equalsIgnoreCase("CERT_SERVER_ISSUER")) && (SystemInfo.isStandalone())) {
        ret = (String)request.getAttribute("HTTPS_SERVER_ISSUER");
      }
      if ((name.equalsIgnoreCase("CERT_SERVER_SUBJECT")) && (SystemInfo.isStandalone())) {
        ret = (String)request.getAttribute("HTTPS_SERVER_SUBJECT");
      }
    }

    if ((name.equalsIgnoreCase("HTTPS")) && (SystemInfo.isStandalone())) {
      ret = request.isSecure() ? "on" : "off";
    }

    // Values from the mapping table are protected only when the request's script-protect list
    // includes "CGI". Header values below always go through crossSiteProtectString.
    if (ret != null) {
      List scriptProtect = fusionContext.getScriptProtect();
      if (scriptProtect != null && scriptProtect.contains("CGI")) {
        ret = ServiceFactory.getSecurityService().crossSiteProtectString((String)ret);
      }
      return ret;
    }

    String value = request.getHeader(name);
    if (value != null) {
      value = ServiceFactory.getSecurityService().crossSiteProtectString(value);
      return value;
    }

    // The server info string is read once and cached in static fields for every later lookup.
    if (serverInfo == null) {
      // isJRun is set first, so a thread that sees serverInfo also sees it.
      String info = application.getServerInfo();
      isJRun = info.indexOf("JRun") >= 0;
      serverInfo = info;
    }

    // On JRun the lookup stops after the exact-name header.
    if (isJRun) {
      return null;
    }

    // Example: HTTP_USER_AGENT is tried here as the header "HTTP-USER-AGENT", then below as
    // "USER_AGENT" and "USER-AGENT".
    if (name.indexOf('_') != -1) {
      value = request.getHeader(name.replace('_', '-'));
      if (value != null) {
        return ServiceFactory.getSecurityService().crossSiteProtectString(value);
      }

    }

    // The prefix check ignores case, so "http_accept" is handled the same way.
    if ((name.length() >= 5) && (name.substring(0, 5).equalsIgnoreCase("HTTP_"))) {
      String sname = name.substring(5);

      value = request.getHeader(sname);
      if ((value == null) && (sname.indexOf('_') != -1)) {
        value = request.getHeader(sname.replace('_', '-'));
      }
      if (value != null) {
        value = ServiceFactory.getSecurityService().crossSiteProtectString(value);
      }
    }
    return value;
  }

  /**
   * Turns an unresolved name into "" so reads never yield null.
   */
  protected Object resolveName(String name)
  {
    Object o = resolve(name);
    return o != null ? o : "";
  }

  /**
   * Returns the resolved value for the key, not a normalized form of the key.
   */
  public Object getCanonicalKey(Object key)
  {
    return resolveName((String)key);
  }

  /**
   * Table names are matched upper-cased. Any other name counts as present only when it resolves to
   * a non-null value.
   */
  protected boolean containsName(String name)
  {
    return (cgivars.containsKey(name.toUpperCase())) || (resolve(name) != null);
  }

  protected Iterator getNames() {
    return cgivars.keySet().iterator();
  }

  /**
   * Fixed at the table length, whichever values the request actually provides.
   */
  public int size() {
    return names.length;
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    return cloneAsStruct();
  }

  /**
   * Because containsName accepts every table name, a search for one of them always reports found.
   */
  public void search(ScopeSearchResult searcher) {
    String flatKey = searcher.getCanonicalUnifiedKey();

    if (containsName(flatKey)) {
      searcher.setFound(true);
      searcher.setResult(get(flatKey));
    }
    else {
      searcher.setFound(false);
    }
  }
}
