/*
 * Creates servlet cookies for the CFML runtime. Cookies named CFID or CFTOKEN, or whose names
 * begin with CFAUTHORIZATION, take their timeout, secure flag, HttpOnly flag and domain from the
 * current application's settings, or from the server runtime settings when no application is
 * found. Other cookies take those properties from the caller. HttpOnly is applied through
 * Cookie.setHttpOnly when reflection finds it. Otherwise a "; HttpOnly" suffix is appended to the
 * value, except on excluded server types, and actualValue keeps the value without the suffix.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.filter.FusionContext;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.lang.reflect.Method;

import javax.servlet.http.Cookie;

public class CFCookie extends Cookie {

	private static final long serialVersionUID = 1L;

	public static final String HTTP_ONLY = "; HttpOnly";

	private static boolean httpOnlyAPIAvailable = false;
	/**
	 * Cleared for Tomcat and JBoss, where the suffix fallback is not applied.
	 */
	private static boolean httponlySupportedServer = true;
	static {
		try {
			// getDeclaredMethod only finds setHttpOnly declared on Cookie itself; a
			// NoSuchMethodException leaves the suffix fallback in use.
			setHttpOnlyMethod = Cookie.class.getDeclaredMethod("setHttpOnly", boolean.class);
			httpOnlyAPIAvailable = true;
		} catch (NoSuchMethodException e) {
			httpOnlyAPIAvailable = false;
		}

		int appServerType = AppServerUtils.getAppServerType();
		if (appServerType == AppServerUtils.TOMCAT || appServerType == AppServerUtils.JBOSS)
		{
			httponlySupportedServer = false;
		}
	}

	/**
	 * The value as the caller set it, without any HttpOnly suffix appended to the cookie's own
	 * value.
	 */
	private String actualValue;
	/**
	 * Assigned by the static block above. Static initializers run in textual order, so an
	 * initializer here would overwrite the method found there.
	 */
	private static Method setHttpOnlyMethod;
	private boolean httpOnly;

	public CFCookie(String name, String value) {
		super(name, value);
		this.actualValue = value;
		// Name matching is case-insensitive, so "cfid" or "CFAuthorization_app" also take the
		// session-cookie path.
		boolean isAppAuthCookie = name.toUpperCase().startsWith("CFAUTHORIZATION");
		if (name.equalsIgnoreCase("CFID") || name.equalsIgnoreCase("CFTOKEN") || isAppAuthCookie) {
			AppHelper appHelper = FusionContext.getCurrent().getAppHelper();
			String domain = "";
			if (appHelper != null) {
				domain = appHelper.getDomain();
			}

			configureSessionCookiesProperties(domain, isAppAuthCookie);
		}
	}

	public CFCookie(String name, String value, String domain) {
		super(name, value);
		this.actualValue = value;

		boolean isAppAuthCookie = name.toUpperCase().startsWith("CFAUTHORIZATION");
		if (name.equalsIgnoreCase("CFID") || name.equalsIgnoreCase("CFTOKEN") || isAppAuthCookie) {
			configureSessionCookiesProperties(domain, isAppAuthCookie);
		}
	}

	/**
	 * For session and auth cookies, the caller's isHttpOnly, secure, maxage and domain are ignored
	 * and the configured values are used instead.
	 */
	public CFCookie(String name, String value, boolean isHttpOnly, boolean secure, int maxage, String domain) {
		super(name, value);
		this.actualValue = value;

		boolean isAppAuthCookie = name.toUpperCase().startsWith("CFAUTHORIZATION");
		if ((name.equalsIgnoreCase("CFID") || name.equalsIgnoreCase("CFTOKEN") || isAppAuthCookie)) {
			ApplicationSettings appSettings = getApplicationSettingsObject();
			// Throws before any property is set when the application forbids updating these
			// cookies; the session-cookie rule below applies to auth cookies too.
			if (isAppAuthCookie && appSettings != null && appSettings.isAuthCookieUpdateDisabled()) {
				throw new CFCookie.InvalidCookieOperationException();
			}

			if (appSettings != null && appSettings.isSessionCookieUpdateDisabled()) {
				throw new CFCookie.InvalidCookieOperationException();
			}

			AppHelper appHelper = FusionContext.getCurrent().getAppHelper();
			String sessionDomain = "";
			if (appHelper != null) {
				sessionDomain = appHelper.getDomain();
			}
			configureSessionCookiesProperties(sessionDomain, isAppAuthCookie);
		}
		else {
			configureGenericCookiesProperties(isHttpOnly, secure, maxage, domain);
		}
	}

	@Override
	public void setValue(String value) {
		actualValue = value;
		super.setValue(value);
	}

	public String getActualValue() {
		return actualValue;
	}

	/**
	 * Does nothing unless the httpOnly flag is already true, so it must run after the configure
	 * methods assign that flag.
	 */
	public void setHttpOnly() {
		if (this.httpOnly) {
			if (httpOnlyAPIAvailable) {
				try {
					setHttpOnlyMethod.invoke(this, new Boolean(this.httpOnly));
				} catch (Exception e) {
					// Fall back to appending the HttpOnly flag to the cookie value
					this.actualValue = super.getValue();
					super.setValue(super.getValue() + HTTP_ONLY);
				}
			} else {
				String superValue = super.getValue();
				// The endsWith check keeps repeated calls from doubling the suffix: "abc" becomes
				// "abc; HttpOnly" once, and actualValue stays "abc".
				if (httponlySupportedServer && superValue != null && !superValue.endsWith(HTTP_ONLY)) {
					this.actualValue = superValue;
					super.setValue(superValue + HTTP_ONLY);
				}
			}
		}
	}

	private void configureGenericCookiesProperties(boolean isHttpOnly, boolean secure, int maxage, String domain) {
		this.httpOnly = isHttpOnly;
		setHttpOnly();
		setSecure(secure);
		setMaxAge(maxage);
		if (domain != null && domain.length() > 0) {
			setDomain(domain);
		}
	}

	/**
	 * An auth cookie uses the application's auth-cookie timeout. Without application settings,
	 * both kinds use the runtime session-cookie timeout.
	 */
	private void configureSessionCookiesProperties(String domain, boolean isAppAuthCookie) {
		int maxAge;
		boolean secure;
		String sessionDomain;

		ApplicationSettings appSettings = getApplicationSettingsObject();
		if (appSettings != null) {
			if (isAppAuthCookie) {
				maxAge = appSettings.getAuthCookieTimeout();
			} else {
				maxAge = appSettings.getSessionCookieTimeout();
			}

			this.httpOnly = appSettings.isHttpOnlySessionCookie();
			secure = appSettings.isSecureSessionCookie();
			sessionDomain = appSettings.getSessionCookieDomain();
		} else {
			RuntimeService runtimeService = ServiceFactory.getRuntimeService();
			maxAge = runtimeService.getSessionCookieTimeout();
			this.httpOnly = runtimeService.isHttpOnlySessionCookie();
			secure = runtimeService.isSecureSessionCookie();
			sessionDomain = runtimeService.getSessionCookieDomain();
		}

		// A configured session domain overrides the domain passed in; a null or empty one leaves
		// it unchanged.
		if (sessionDomain != null && sessionDomain.length() > 0) {
			domain = sessionDomain;
		}

		setMaxAge(maxAge);
		setHttpOnly();
		setSecure(secure);
		if (domain != null && domain.length() > 0) {
			setDomain(domain);
		}
	}

	/**
	 * Returns null when there is no current context, no application name, or no tracked scope for
	 * that name, which sends callers to the runtime settings.
	 */
	private static ApplicationSettings getApplicationSettingsObject() {
		FusionContext context = FusionContext.getCurrent();
		if (context == null) {
			return null;
		}
		String appName = context.getApplicationName();

		if (appName == null) {
			return null;
		}

		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
		if (appScope == null) {
			return null;
		}

		return appScope.getApplicationSettings();
	}

	public static class InvalidCookieOperationException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

}
