/*
 * Every SecurityService call is forwarded with the same arguments to one inner
 * coldfusion.security.SecurityManager, and its result is returned unchanged. This covers password
 * checks, RDS settings, authorized users, sandboxes and auth tokens. The inner manager is built in
 * the constructor from the same six arguments and nothing in this class replaces it, so all
 * security state lives there. The wrapper adds no checks of its own; it only adds final modifiers
 * on several methods and synchronized on load and store.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.BasicPolicy;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * Implementation of SecurityService that is simply a wrapper class around
 * coldfusion.security.SecurityManager.
 *
 */
public final class StandardSecurityManager extends ServiceBase implements
		SecurityService {

	/**
	 * Package-visible and set in the constructor; every method reads it without a null check, so
	 * it must stay non-null for the wrapper's lifetime.
	 */
	coldfusion.security.SecurityManager securityManager = null;
	
	/**
	 * The six arguments go to the inner manager in the same order; nothing is validated or kept
	 * here.
	 */
	public StandardSecurityManager(File f, File password_file, File customRolesFile, String rootDir, 
			SecurityHelper helper,ServletContext servletContext ){
		securityManager = new coldfusion.security.SecurityManager(f, password_file, customRolesFile, rootDir, helper, servletContext);
	}
	
	public void authenticateAdmin() {
		securityManager.authenticateAdmin();
	}

	public boolean canAccessAdministrator() {
		return securityManager.canAccessAdministrator();
	}

	public boolean canAccessPage(String page) {
		return securityManager.canAccessPage(page);
	}

	public boolean canAccessRDS() {
		return securityManager.canAccessRDS();
	}

	public boolean canAccessRDS(String userId) {
		return securityManager.canAccessRDS(userId);
	}

	public boolean checkAdminPassword(String p) {
		return securityManager.checkAdminPassword(p);
	}

	public boolean checkAdminUserIdPassword(String userId, String p) {
		return securityManager.checkAdminUserIdPassword(userId, p);
	}

	/**
	 * isHashed is passed through, so its meaning is left entirely to the inner manager.
	 */
	public final boolean checkAdminUserIdPassword(String userId, String p,
			boolean isHashed) {
		return securityManager.checkAdminUserIdPassword(userId, p, isHashed);
	} 

	public boolean checkAuthorizedUsers(String username, String password) {
		return securityManager.checkAuthorizedUsers(username, password);
	}

	/**
	 * Returns nothing of its own; any exception from the inner check reaches the caller unchanged.
	 */
	public void checkPermission(Permission perm) {
		securityManager.checkPermission(perm);
	}

	public boolean checkRDSUserIdPassword(String userId, String p) {
		return securityManager.checkRDSUserIdPassword(userId, p);
	}

	public boolean checkRdsPassword(String p) {
		return securityManager.checkRdsPassword(p);
	}

	public String crossSiteProtectString(String s) {
		return securityManager.crossSiteProtectString(s);
	}

	public String getAdminHash(String adminUserId, Object o) {
		return securityManager.getAdminHash(adminUserId, o);
	}

	public List getAllAdminRoles() {
		return securityManager.getAllAdminRoles();
	}

	/**
	 * Hands back whatever the inner manager returns; the wrapper makes no copy of its own.
	 */
	public final FastHashtable getAuthorizedUsers() {
		return securityManager.getAuthorizedUsers();
	}

	public AuthorizedUser getAuthorizedUser(String username) {
		return securityManager.getAuthorizedUser(username);
	}

	public final AuthorizedUser getAuthorizedUser(String username,
			boolean detailSandboxes) {
		return securityManager.getAuthorizedUser(username, detailSandboxes);
	}

	public BasicPolicy getBasicPolicy() {
		return securityManager.getBasicPolicy();
	}

	public HashMap getCompiledCrossSiteScriptPatterns() {
		return securityManager.getCompiledCrossSiteScriptPatterns();
	}

	public Map getContexts() {
		return securityManager.getContexts();
	}

	/**
	 * Like the other getters, this returns the inner result as is, so any change a caller makes
	 * acts on what the inner manager handed out.
	 */
	public final Map getAllExposedServices() {
		return securityManager.getAllExposedServices();
	}

	public String getL10NRoleName(String role, String locale) {
		return securityManager.getL10NRoleName(role, locale);
	}

	public Vector getRoles(String adminUserId) {
		return securityManager.getRoles(adminUserId);
	}

	public String getRootAdminUserId() {
		return securityManager.getRootAdminUserId();
	}

	public Map getSettings() {
		return securityManager.getSettings();
	}

	public boolean getUseSingleRdsPassword() {
		return securityManager.getUseSingleRdsPassword();
	}

	public boolean isAdminSecurityEnabled() {
		return securityManager.isAdminSecurityEnabled();
	}

	public boolean isAdminUser() {
		return securityManager.isAdminUser();
	}

	public boolean isAdminUserIdRequired() {
		return securityManager.isAdminUserIdRequired();
	}

	public boolean isJvmSecurityEnabled() {
		return securityManager.isJvmSecurityEnabled();
	}

	public boolean isRdsSecurityEnabled() {
		return securityManager.isRdsSecurityEnabled();
	}

	public boolean isRdsEnabled() {
		return securityManager.isRdsEnabled();
	}

	public boolean isRootAdminUser() {
		return securityManager.isRootAdminUser();
	}

	public boolean isSandboxSecurityEnabled() {
		return securityManager.isSandboxSecurityEnabled();
	}

	public void setAdminPassword(String p) {
		securityManager.setAdminPassword(p);
	}

	public void setAdminSecurityEnabled(boolean b) {
		securityManager.setAdminSecurityEnabled(b);
	}

	public void setAdminUserIdRequired(boolean b) {
		securityManager.setAdminUserIdRequired(b);
	}

	public void setRdsPassword(String p) {
		securityManager.setRdsPassword(p);
	}

	public void setRdsSecurityEnabled(boolean b) {
		securityManager.setRdsSecurityEnabled(b);
	}

	public void setRdsEnabled(boolean b) {
		securityManager.setRdsEnabled(b);
	}

	public void setSandboxSecurityEnabled(boolean enabled) {
		securityManager.setSandboxSecurityEnabled(enabled);
	}

	/**
	 * A ServiceException from the inner manager propagates unchanged.
	 */
	public void setSettings(Map newSettings) throws ServiceException {
		securityManager.setSettings(newSettings);
	}

	public void setUseSingleRdsPassword(boolean b) {
		securityManager.setUseSingleRdsPassword(b);
	}

	/**
	 * Synchronized on the wrapper, so load and store called through this object run one at a time.
	 * Calls that reach the inner manager by other paths are not covered by this lock.
	 */
	public final synchronized void load() throws ServiceException {
		securityManager.load();
	}

	public synchronized void store() throws ServiceException {
		securityManager.store();
	}

	public final void setAuthorizedUser(AuthorizedUser user) {
		securityManager.setAuthorizedUser(user);
	}

	/**
	 * All ten values are forwarded by position, so callers must keep this order: username,
	 * password, description, the three access flags, then the four vectors.
	 */
	public final void setAuthorizedUser(String username, String password,
			String description, boolean allowAdminAccess, boolean allowRDSAccess,
			boolean allowAdminAPIAccess, Vector enabledDataSources,
			Vector filePermissions, Vector roles, Vector exposedServices) {
		securityManager.setAuthorizedUser(username, password, description, allowAdminAccess, allowRDSAccess, allowAdminAPIAccess, enabledDataSources,	filePermissions, roles, exposedServices);
	}

	public String getAllowedIPList() {
		return securityManager.getAllowedIPList();
	}

	public void setAllowedIPList(String allowedIP) {
		securityManager.setAllowedIPList(allowedIP);
	}

	/**
	 * Any exception from the inner setSeed passes straight through to the caller.
	 */
	public void setSeed(String seed) throws Exception {
		securityManager.setSeed(seed);
	}

	public void setAuthorizedUsers(FastHashtable users) {
		securityManager.setAuthorizedUsers(users);
	}

	public void setCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns) {
		securityManager.setCrossSiteScriptPatterns(crossSiteScriptPatterns);
	}

	public void loadSandboxes(ConfigMap sandboxes) {
		securityManager.loadSandboxes(sandboxes);
	}

	public String getRDSHash(String adminUserId, Object o) {
		return securityManager.getRDSHash(adminUserId, o);
	}

	public boolean checkRDSAdminPassword(String userId, String p) {
		return securityManager.checkRDSAdminPassword(userId, p);
	}

	/**
	 * The token comes entirely from the inner manager, built from these four values.
	 */
	public String createAuthToken(String username, String appName,
			String password, boolean isNTLM) {
		return securityManager.createAuthToken(username, appName, password, isNTLM);
	}

	public void processLogoutAuth(String authInfo) {
		securityManager.processLogoutAuth(authInfo);
	}

	public String verifyAuth(String authInfo) {
		return securityManager.verifyAuth(authInfo);
	}

	/**
	 * usernamepassword is handed over unchanged, and the array the inner manager returns is passed
	 * back.
	 */
	public String[] parseAuthInfo(String authInfo, String[] usernamepassword) {
		return securityManager.parseAuthInfo(authInfo, usernamepassword);
	}

	public String getAllowedAdminIPList() {
		return securityManager.getAllowedAdminIPList();
	}

	public void setAllowedAdminIPList(String allowedIP) {
		securityManager.setAllowedAdminIPList(allowedIP);
	}

	public boolean isSecureProfile() {
		return securityManager.isSecureProfile();
	}

	public boolean isRdsPasswordSet() {
		return securityManager.isRdsPasswordSet();
	}
	
}
