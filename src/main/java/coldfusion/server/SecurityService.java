package coldfusion.server;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.BasicPolicy;

import java.util.Vector;

/**
 * The server's security settings and checks: the administrator and RDS passwords, the users and
 * their roles, the sandboxes, and cross-site protection. The setters change the settings in
 * memory; store() writes them to the service's files.
 */
public interface SecurityService extends Service {

    public void load() throws ServiceException;

    public void store() throws ServiceException;

    /**
     * The text with the patterns that could run script in a browser made harmless.
     */
    public String crossSiteProtectString(String s);

    /**
     * Throws unless the current request may use the administrator.
     */
    public void authenticateAdmin();

    public void setAdminPassword(String p);

    public boolean checkAdminPassword(String p);

    public String getRootAdminUserId();

    public void setRdsPassword(String p);

    public boolean checkRdsPassword(String p);

    public boolean checkRDSAdminPassword(String userId, String p);

    public boolean checkRDSUserIdPassword(String userId, String p);

    public boolean canAccessRDS(String userId);

    public boolean isRdsEnabled();

    public boolean isRdsSecurityEnabled();

    public boolean getUseSingleRdsPassword();

    public AuthorizedUser getAuthorizedUser(String username);

    public void setAuthorizedUser(String username, String password, String description, boolean allowAdminAccess,
            boolean allowRDSAccess, boolean allowAdminAPIAccess, Vector enabledDataSources, Vector filePermissions,
            Vector roles, Vector exposedServices);

    public boolean isSandboxSecurityEnabled();

    public void loadSandboxes(ConfigMap sandboxes);

    public BasicPolicy getBasicPolicy();
}
