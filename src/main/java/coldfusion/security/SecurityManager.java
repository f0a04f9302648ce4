package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * The security service, over three files (ConfigMaps), all read when it is made and written by
 * store():
 * <ul>
 * <li>the settings: the switches adminSecurityEnabled, adminUserIdRequired, rdsEnabled,
 * rdsSecurityEnabled, useSingleRdsPassword, sandboxSecurityEnabled and secureProfile; the
 * rootAdminUserId; the allowedIPList and allowedAdminIPList; "crossSiteScriptPatterns", regular
 * expression -> replacement, which crossSiteProtectString applies without regard to case;
 * "sandboxes", directory -> list of permissions {CLASS, TARGET, ACTION}; "users", name -> the
 * user's map (see AuthorizedUser); "exposedServices";</li>
 * <li>the password file: adminPassword and rdsPassword, each a SHA-256 hash of the password with
 * its own salt, adminSalt and rdsSalt;</li>
 * <li>the roles file: each administrator role -> the list of administrator pages it opens.</li>
 * </ul>
 * A user's password is hashed with the user's salt. The access a user is given
 * (setAuthorizedUser) becomes the roles "admin", "rds" and "adminapi". A request logs in as an
 * administrator by passing an administrator password check.
 */
public class SecurityManager extends ServiceBase implements SecurityService {

    public static final String ADMIN_ROLE = "admin";
    public static final String RDS_ROLE = "rds";
    public static final String ADMIN_API_ROLE = "adminapi";
    private static final String ADMIN_USER = "ADMINUSERID";
    private static final Policy JVM_POLICY = Policy.getPolicy();

    private final File configFile;
    private final File passwordFile;
    private final File rolesFile;
    private ConfigMap settings;
    private ConfigMap passwords;
    private ConfigMap roles;
    private HashMap<Pattern, String> crossSiteScriptPatterns = new HashMap<Pattern, String>();
    private BasicPolicy basicPolicy;
    private final Map<String, String[]> authTokens = new ConcurrentHashMap<String, String[]>();

    /**
     * @param configFile the settings file
     * @param passwordFile the file of the administrator and RDS passwords
     * @param customRolesFile the file of the administrator roles
     */
    public SecurityManager(File configFile, File passwordFile, File customRolesFile, String rootDir,
            SecurityHelper helper, ServletContext servletContext) {
        this.configFile = configFile;
        this.passwordFile = passwordFile;
        this.rolesFile = customRolesFile;
        load();
    }

    public void load() {
        settings = (ConfigMap) deserialize(configFile);
        passwords = (ConfigMap) deserialize(passwordFile);
        roles = (ConfigMap) deserialize(rolesFile);
        setCrossSiteScriptPatterns((ConfigMap) settings.get("crossSiteScriptPatterns"));
        loadSandboxes((ConfigMap) settings.get("sandboxes"));
    }

    public void store() throws ServiceException {
        serialize(settings, configFile);
        serialize(passwords, passwordFile);
        serialize(roles, rolesFile);
    }

    public Map getSettings() {
        return settings;
    }

    /**
     * Takes the given settings over the current ones, applies and stores them.
     */
    public void setSettings(Map newSettings) throws ServiceException {
        settings.putAll(newSettings);
        setCrossSiteScriptPatterns((ConfigMap) settings.get("crossSiteScriptPatterns"));
        loadSandboxes((ConfigMap) settings.get("sandboxes"));
        store();
    }

    /**
     * The files hold hashes, none encrypted with the seed, so a new seed changes nothing here.
     */
    public void setSeed(String seed) throws Exception {
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(settings.get(key));
    }

    private void setFlag(String key, boolean b) {
        settings.put(key, Boolean.valueOf(b));
    }

    // ---- cross-site protection

    public void setCrossSiteScriptPatterns(ConfigMap patterns) {
        HashMap<Pattern, String> compiled = new HashMap<Pattern, String>();
        for (Iterator it = patterns.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            compiled.put(Pattern.compile((String) e.getKey(), Pattern.CASE_INSENSITIVE), (String) e.getValue());
        }
        settings.put("crossSiteScriptPatterns", patterns);
        crossSiteScriptPatterns = compiled;
    }

    public HashMap getCompiledCrossSiteScriptPatterns() {
        return crossSiteScriptPatterns;
    }

    public String crossSiteProtectString(String s) {
        if (s == null)
            return null;
        for (Map.Entry<Pattern, String> e : crossSiteScriptPatterns.entrySet())
            s = e.getKey().matcher(s).replaceAll(e.getValue());
        return s;
    }

    // ---- passwords

    private static String hash(Object password, Object salt) {
        return SecurityUtils.hash(String.valueOf(password), "SHA-256", (String) salt, "");
    }

    /**
     * Whether the password, or when isHashed its hash, is the one stored.
     */
    private static boolean matches(String p, boolean isHashed, Object stored, Object salt) {
        return p != null && stored != null && stored.equals(isHashed ? p : hash(p, salt));
    }

    /**
     * Whether the password, or when isHashed its hash, is the stored "admin" or "rds" password.
     */
    private boolean matchesStored(String key, String p, boolean isHashed) {
        return matches(p, isHashed, passwords.get(key + "Password"), passwords.get(key + "Salt"));
    }

    /**
     * The hash of the password o as the "admin" or "rds" password (userId the root administrator)
     * or the user's password is stored.
     */
    private String storedHash(String key, String userId, Object o) {
        Map user = getUserMap(userId);
        return isRoot(userId) ? hash(o, passwords.get(key + "Salt")) : user == null ? null : hash(o, user.get("salt"));
    }

    private void setPassword(String key, String p) {
        String salt = UUID.randomUUID().toString();
        passwords.put(key + "Salt", salt);
        passwords.put(key + "Password", hash(p, salt));
    }

    public void setAdminPassword(String p) {
        setPassword("admin", p);
    }

    public void setRdsPassword(String p) {
        setPassword("rds", p);
    }

    public boolean isRdsPasswordSet() {
        return passwords.get("rdsPassword") != null;
    }

    public String getAdminHash(String adminUserId, Object o) {
        return storedHash("admin", adminUserId, o);
    }

    public String getRDSHash(String adminUserId, Object o) {
        return storedHash("rds", adminUserId, o);
    }

    public boolean checkAdminPassword(String p) {
        return login(getRootAdminUserId(), matchesStored("admin", p, false));
    }

    public boolean checkAdminUserIdPassword(String userId, String p) {
        return checkAdminUserIdPassword(userId, p, false);
    }

    /**
     * The root administrator's password is the administrator password; another user must have
     * the role "admin".
     */
    public boolean checkAdminUserIdPassword(String userId, String p, boolean isHashed) {
        if (isRoot(userId))
            return login(userId, matchesStored("admin", p, isHashed));
        return login(userId, hasRole(userId, ADMIN_ROLE) && checkUserPassword(userId, p, isHashed));
    }

    public boolean checkAuthorizedUsers(String username, String password) {
        return checkUserPassword(username, password, false);
    }

    private boolean checkUserPassword(String username, String p, boolean isHashed) {
        Map user = getUserMap(username);
        return user != null && matches(p, isHashed, user.get("password"), user.get("salt"));
    }

    public boolean checkRdsPassword(String p) {
        return matchesStored("rds", p, false);
    }

    /**
     * The root administrator's RDS password is the RDS password; another user must have the role
     * "rds".
     */
    public boolean checkRDSUserIdPassword(String userId, String p) {
        if (isRoot(userId))
            return checkRdsPassword(p);
        return hasRole(userId, RDS_ROLE) && checkUserPassword(userId, p, false);
    }

    public boolean checkRDSAdminPassword(String userId, String p) {
        return checkAdminUserIdPassword(userId, p) && canAccessRDS(userId);
    }

    // ---- the administrator of the current request

    private boolean login(String userId, boolean passed) {
        FusionContext context = FusionContext.getCurrent();
        if (passed && context != null)
            context.hiddenScope.put(ADMIN_USER, userId);
        return passed;
    }

    private String currentUser() {
        FusionContext context = FusionContext.getCurrent();
        return context == null ? null : (String) context.hiddenScope.get(ADMIN_USER);
    }

    private boolean isRoot(String userId) {
        return userId != null && userId.equals(getRootAdminUserId());
    }

    public String getRootAdminUserId() {
        return (String) settings.get("rootAdminUserId");
    }

    public boolean isAdminUser() {
        return currentUser() != null;
    }

    public boolean isRootAdminUser() {
        return isRoot(currentUser());
    }

    public boolean canAccessAdministrator() {
        return !isAdminSecurityEnabled() || isAdminUser();
    }

    /**
     * The request's user may open the page when one of the user's roles lists it.
     */
    public boolean canAccessPage(String page) {
        if (!isAdminSecurityEnabled() || isRootAdminUser())
            return true;
        for (Object role : getRoles(currentUser())) {
            List pages = (List) roles.get(role);
            if (pages != null && pages.contains(page))
                return true;
        }
        return false;
    }

    public void authenticateAdmin() {
        if (!canAccessAdministrator())
            throw new AdminAccessException();
    }

    /**
     * The request has not logged in to the administrator.
     */
    public static class AdminAccessException extends ApplicationException {
    }

    public boolean canAccessRDS() {
        return isRdsEnabled() && (!isRdsSecurityEnabled() || canAccessRDS(currentUser()));
    }

    public boolean canAccessRDS(String userId) {
        return isRoot(userId) || hasRole(userId, RDS_ROLE);
    }

    // ---- switches and lists

    public boolean isAdminSecurityEnabled() {
        return flag("adminSecurityEnabled");
    }

    public void setAdminSecurityEnabled(boolean b) {
        setFlag("adminSecurityEnabled", b);
    }

    public boolean isAdminUserIdRequired() {
        return flag("adminUserIdRequired");
    }

    public void setAdminUserIdRequired(boolean b) {
        setFlag("adminUserIdRequired", b);
    }

    public boolean isRdsEnabled() {
        return flag("rdsEnabled");
    }

    public void setRdsEnabled(boolean b) {
        setFlag("rdsEnabled", b);
    }

    public boolean isRdsSecurityEnabled() {
        return flag("rdsSecurityEnabled");
    }

    public void setRdsSecurityEnabled(boolean b) {
        setFlag("rdsSecurityEnabled", b);
    }

    public boolean getUseSingleRdsPassword() {
        return flag("useSingleRdsPassword");
    }

    public void setUseSingleRdsPassword(boolean b) {
        setFlag("useSingleRdsPassword", b);
    }

    public boolean isSecureProfile() {
        return flag("secureProfile");
    }

    /**
     * Whether the JVM runs under a security manager.
     */
    public boolean isJvmSecurityEnabled() {
        return System.getSecurityManager() != null;
    }

    public String getAllowedIPList() {
        return (String) settings.get("allowedIPList");
    }

    public void setAllowedIPList(String allowedIP) {
        settings.put("allowedIPList", allowedIP);
    }

    public String getAllowedAdminIPList() {
        return (String) settings.get("allowedAdminIPList");
    }

    public void setAllowedAdminIPList(String allowedIP) {
        settings.put("allowedAdminIPList", allowedIP);
    }

    public Map getAllExposedServices() {
        return (Map) settings.get("exposedServices");
    }

    // ---- sandboxes

    public boolean isSandboxSecurityEnabled() {
        return flag("sandboxSecurityEnabled");
    }

    /**
     * With sandbox security on, the JVM's policy is the sandboxes' BasicPolicy.
     */
    public void setSandboxSecurityEnabled(boolean enabled) {
        setFlag("sandboxSecurityEnabled", enabled);
        Policy.setPolicy(enabled ? basicPolicy : JVM_POLICY);
    }

    /**
     * Makes the sandboxes' grants, directory -> permissions, the BasicPolicy's. A permission
     * whose class cannot be made is left out.
     */
    public void loadSandboxes(ConfigMap sandboxes) {
        Map grants = new HashMap();
        for (Iterator it = sandboxes.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Permissions permissions = new Permissions();
            for (Object o : (List) e.getValue()) {
                Map p = (Map) o;
                try {
                    permissions.add((Permission) Class.forName((String) p.get("CLASS"))
                            .getConstructor(String.class, String.class).newInstance(p.get("TARGET"), p.get("ACTION")));
                } catch (Exception ex) {
                    CFLogs.SERVER_LOG.error(ex);
                }
            }
            grants.put(e.getKey(), permissions);
        }
        settings.put("sandboxes", sandboxes);
        if (basicPolicy == null)
            basicPolicy = new BasicPolicy(JVM_POLICY, grants);
        else
            basicPolicy.setNewPermissions(grants);
        setSandboxSecurityEnabled(isSandboxSecurityEnabled());
    }

    /**
     * The sandboxes: directory -> its permissions.
     */
    public Map getContexts() {
        return (Map) settings.get("sandboxes");
    }

    public BasicPolicy getBasicPolicy() {
        return basicPolicy;
    }

    public void checkPermission(Permission perm) {
        if (isSandboxSecurityEnabled())
            AccessController.checkPermission(perm);
    }

    // ---- users and roles

    private ConfigMap users() {
        return (ConfigMap) settings.get("users");
    }

    private Map getUserMap(String username) {
        return username == null ? null : (Map) users().get(username);
    }

    private boolean hasRole(String username, String role) {
        Map user = getUserMap(username);
        return user != null && user.get("roles") != null && ((List) user.get("roles")).contains(role);
    }

    public AuthorizedUser getAuthorizedUser(String username) {
        return getAuthorizedUser(username, false);
    }

    public AuthorizedUser getAuthorizedUser(String username, boolean detailSandboxes) {
        Map user = getUserMap(username);
        return user == null ? null : new AuthorizedUser(user, detailSandboxes);
    }

    /**
     * name -> AuthorizedUser
     */
    public FastHashtable getAuthorizedUsers() {
        FastHashtable all = new FastHashtable();
        for (Object name : users().keySet())
            all.put(name, getAuthorizedUser((String) name));
        return all;
    }

    public void setAuthorizedUsers(FastHashtable newUsers) {
        users().clear();
        for (Object user : newUsers.values())
            setAuthorizedUser((AuthorizedUser) user);
    }

    public void setAuthorizedUser(AuthorizedUser user) {
        ConfigMap map = new ConfigMap();
        map.put("username", user.username);
        map.put("password", user.password);
        map.put("salt", user.salt);
        map.put("description", user.description);
        map.put("sandboxes", user.sandboxes);
        map.put("roles", user.roles);
        map.put("exposedServices", user.exposedServices);
        users().put(user.username, map);
    }

    /**
     * Sets the user with the password hashed under a new salt, a sandbox of the data sources and
     * files, and the roles with those the access flags give.
     */
    public void setAuthorizedUser(String username, String password, String description, boolean allowAdminAccess,
            boolean allowRDSAccess, boolean allowAdminAPIAccess, Vector enabledDataSources, Vector filePermissions,
            Vector roles, Vector exposedServices) {
        ConfigMap user = new ConfigMap();
        String salt = UUID.randomUUID().toString();
        user.put("username", username);
        user.put("password", hash(password, salt));
        user.put("salt", salt);
        user.put("description", description);
        user.put("sandboxes", AuthorizedUser.constructSandbox(enabledDataSources, filePermissions));
        Vector all = roles == null ? new Vector() : new Vector(roles);
        if (allowAdminAccess)
            all.add(ADMIN_ROLE);
        if (allowRDSAccess)
            all.add(RDS_ROLE);
        if (allowAdminAPIAccess)
            all.add(ADMIN_API_ROLE);
        user.put("roles", all);
        user.put("exposedServices", exposedServices);
        users().put(username, user);
    }

    /**
     * The administrator roles of the roles file.
     */
    public List getAllAdminRoles() {
        return new ArrayList(roles.keySet());
    }

    /**
     * The root administrator has every role.
     */
    public Vector getRoles(String adminUserId) {
        if (isRoot(adminUserId))
            return new Vector(getAllAdminRoles());
        Map user = getUserMap(adminUserId);
        return user == null || user.get("roles") == null ? new Vector() : new Vector((List) user.get("roles"));
    }

    /**
     * Roles carry no translated names, so the name is the role's own in every locale.
     */
    public String getL10NRoleName(String role, String locale) {
        return role;
    }

    // ---- login tokens

    /**
     * A token for the user's login to the application; the server keeps what it stands for until
     * the logout.
     */
    public String createAuthToken(String username, String appName, String password, boolean isNTLM) {
        String token = UUID.randomUUID().toString();
        authTokens.put(token, new String[] { username, isNTLM ? null : password, appName });
        return token;
    }

    /**
     * The user name of a token not logged out, else null.
     */
    public String verifyAuth(String authInfo) {
        String[] login = authInfo == null ? null : authTokens.get(authInfo);
        return login == null ? null : login[0];
    }

    public void processLogoutAuth(String authInfo) {
        if (authInfo != null)
            authTokens.remove(authInfo);
    }

    /**
     * Fills usernamepassword with the token's user name and password and gives it; null for a
     * token not known.
     */
    public String[] parseAuthInfo(String authInfo, String[] usernamepassword) {
        String[] login = authInfo == null ? null : authTokens.get(authInfo);
        if (login == null)
            return null;
        usernamepassword[0] = login[0];
        usernamepassword[1] = login[1];
        return usernamepassword;
    }
}
