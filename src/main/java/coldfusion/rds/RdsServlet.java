/*
 * Handles RDS POST requests: it wraps the servlet request and response in RdsRequestImpl and
 * RdsResponseImpl, checks that RDS is enabled, and checks the caller against the security service.
 * It then hands the request to the subclass's processCmd, with either an AuthorizedUser or null. A
 * per-thread flag marks requests that reached processCmd so that code running on that thread can
 * ask getAuthenticated, and doPost clears the flag in finally. Every path through doPost ends in
 * doPostProcessCmd, which finishes and resets both wrappers. Helpers read init parameters from the
 * servlet config first and then from the context.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RdsServlet extends HttpServlet
                                 implements RdsGlobals {

  /**
   * ThreadLocal so that requests running at the same time on different threads each see only their
   * own flag; it is removed in doPost's finally because containers reuse threads for later
   * requests.
   */
  private static ThreadLocal<Boolean> authenticated = new ThreadLocal<Boolean>();

  public void init(ServletConfig config) throws javax.servlet.ServletException {
    super.init(config);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
                                 throws IOException, ServletException {
    RdsRequestImpl rdsReq = new RdsRequestImpl();
    RdsResponseImpl rdsResp = new RdsResponseImpl();
    rdsReq.init(request);
    rdsResp.init(response);
//Should not normally be reached; kept as a safeguard when RDS is disabled.
    if(!checkRdsAccessAllowed()) {
      String errorMsg = RB.getString(this, "RdsServlet.AccessDenied");
      log(errorMsg);
      // Code -100 with the access-denied message and metadata "0" is the same reply the
      // failed-password branch below sends.
      rdsResp.setError(-100, errorMsg, null);
      rdsResp.addMetaData("0");
      // The early return still goes through doPostProcessCmd so that the error reply is written
      // and both wrappers are reset.
      doPostProcessCmd(rdsReq, rdsResp);
      return;
    }
    try {
      SecurityService securityService = ServiceFactory.getSecurityService();
      // isSecure returns true in this class, so unless a subclass in this package overrides it,
      // the only check that decides this is isRdsSecurityEnabled.
      if(securityService.isRdsSecurityEnabled() && isSecure() ) {
        String reqPassword = rdsReq.getPassword();
        String reqUsername = rdsReq.getUserName();
        if(!checkAuthorization(reqUsername, reqPassword)) {
          String errorMsg = RB.getString(this, "RdsServlet.AccessDenied");
          log(errorMsg);
          rdsResp.setError(-100, errorMsg, null);
          rdsResp.addMetaData("0");
        } else if(securityService.getUseSingleRdsPassword() || reqUsername == null || reqUsername.equals("") ||
                reqUsername.equals("*") ||
                reqUsername.equalsIgnoreCase(securityService.getRootAdminUserId())) {
          // In single-password mode, or for a blank user, "*" or the root admin id (compared
          // ignoring case), the command runs with a null AuthorizedUser.
          setAuthenticated();
          processCmd(rdsReq, rdsResp, null);
        } else {
          setAuthenticated();
          // Any other named user who passed checkAuthorization runs the command with the
          // AuthorizedUser the security service holds for that name.
          processCmd(rdsReq, rdsResp, securityService.getAuthorizedUser(reqUsername));
        }
      } else {//we are in unsecured mode. Just continue the request
        setAuthenticated();
        processCmd(rdsReq, rdsResp, null);
      }
    } catch(Throwable th) {
      // A Throwable from the security checks or from processCmd is logged and put on the response
      // rather than thrown, so the reply is still written at the end of doPost.
      log(th.getMessage(), th);
      rdsResp.setError(th);
    } finally {
      removeAuthenticated();
    }


    doPostProcessCmd(rdsReq, rdsResp);
  }

  /**
   * Subclasses carry out the RDS command; ui is null on the unsecured, single-password, blank, "*"
   * and root-admin paths.
   */
  protected abstract void processCmd(RdsRequest req, RdsResponse resp,
                                      AuthorizedUser ui)
                                        throws ServletException, IOException;

  private void doPostProcessCmd(RdsRequestImpl req, RdsResponseImpl resp)
              throws IOException, ServletException {
    // finish sends the response before both wrappers are reset for reuse.
    resp.finish();
    req.reset();
    resp.reset();
  }

  public String getInitParameter(String name) {
    String value = getServletConfig().getInitParameter(name);
    if (value == null)
      value = getServletContext().getInitParameter(name);
    return value;
  }

  /**
   * Throws a ServletException whose message holds the HTML-encoded parameter name when neither the
   * config nor the context defines the parameter.
   */
  public String getRequiredInitParameter(String name) throws ServletException {
    String value = getInitParameter(name);
    if (value == null)
      throw new ServletException(RB.getString(this, "RdsServlet.MissingRequiredInitParameter",
                                              ESAPIUtils.encodeForHTML(name, false)) );
    return value;
  }

  /**
   * A value such as "abc" makes parseInt throw, and that is reported as a ServletException naming
   * the parameter.
   */
  public int getRequiredInitParameterAsInt(String name) throws ServletException {
    String value = getRequiredInitParameter(name);
    try {
      return Integer.parseInt(value);
    } catch(NumberFormatException e) {
      throw new ServletException( RB.getString(this, "RdsServlet.InitParameterNotAnInt",
                                               ESAPIUtils.encodeForHTML(name, false)) );
    }
  }

  public boolean checkAuthorization(String username, String password) {
    // A null password is rejected before the security service is asked anything.
    if(password == null) {
      return false;
    }
    if(ServiceFactory.getSecurityService().getUseSingleRdsPassword()) {
      return checkPassword(password);
    } else {
      return checkUsernamePassword(username, password);
    }
  }

  private boolean checkRdsAccessAllowed() {
    return ServiceFactory.getSecurityService().isRdsEnabled();
  }

  protected boolean checkPassword(String pw) {
    SecurityService securityService = ServiceFactory.getSecurityService();
    // Accepts a password that matches the RDS password, the admin password or the root admin's RDS
    // password; otherwise it decrypts the value and tries the same three checks again. If
    // decryption throws, the method returns false.
    if(!(securityService.checkRdsPassword(pw) ||
        securityService.checkAdminPassword(pw) ||
        securityService.checkRDSAdminPassword(securityService.getRootAdminUserId(),pw)) ) {
      //The password may be encrypted; check again after decrypting it
       try {
        pw = Encryptor.decrypt(pw);
        return (securityService.checkRdsPassword(pw) ||
                securityService.checkAdminPassword(pw) ||
                securityService.checkRDSAdminPassword(securityService.getRootAdminUserId(),pw));
      } catch(Throwable th) { //ignore
      }
      return false;
    }
    return true;
  }

  /**
   * Tries the user id and password as given, then decrypted. If decryption succeeds, the admin
   * check below sees the decrypted value; if it throws, the admin check sees the raw one. Even a
   * matching password is refused unless canAccessRDS allows the user.
   */
  protected boolean checkUsernamePassword(String userName, String pw) {
    boolean isValid = false;
    SecurityService securityService = ServiceFactory.getSecurityService();
    try {
      if(securityService.checkRDSUserIdPassword(userName, pw)) {
        isValid = true;
      } else {
          //The password may be encrypted; check again after decrypting it
        pw = Encryptor.decrypt(pw);
        if(securityService.checkRDSUserIdPassword(userName,pw)) {
          isValid = true;
        }
      }
    } catch(Throwable th) { //ignore
    }

    if(!isValid) {
      isValid = securityService.checkRDSAdminPassword(userName, pw);
    }

    if(isValid) {
      isValid = securityService.canAccessRDS(userName);
    }

    return isValid;
  }

  /**
   * Context parameters go in first and config parameters second, so a config value replaces a
   * context value of the same name, the same priority that getInitParameter uses.
   */
  public Properties getInitParameters() {
    Properties props = new Properties();
    ServletContext ctx = getServletContext();
    ServletConfig cfg = getServletConfig();
    String name;
    Enumeration names;
    names = ctx.getInitParameterNames();
    while (names.hasMoreElements()) {
      name = (String)names.nextElement();
      props.put(name, ctx.getInitParameter(name));
    }
    names = cfg.getInitParameterNames();
    while (names.hasMoreElements()) {
      name = (String)names.nextElement();
      props.put(name, cfg.getInitParameter(name));
    }
    return props;
  }

  boolean isSecure() {
    return true;
  }

  private static void setAuthenticated() {
    authenticated.set(Boolean.TRUE);
  }

  private static void removeAuthenticated() {
    authenticated.remove();
  }

  // Reports whether the current request thread was marked authenticated.
  // doPost calls setAuthenticated() only on the paths where the command is processed.
  public static boolean getAuthenticated() {
    // A null value, meaning the flag was never set on this thread or was removed, counts as not
    // authenticated.
    Boolean auth = authenticated.get();
    if(auth != null && auth.booleanValue()) {
      return true;
    } else {
      return false;
    }
  }
}
