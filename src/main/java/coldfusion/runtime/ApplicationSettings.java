/*
 * Reads application settings from the map supplied at construction and caches each derived value
 * in a nullable wrapper field, so a setting is looked up once per instance. Each getter checks its
 * field for null, reads a top-level key or a key inside a nested map, converts the value with Cast
 * or Boolean, and caches it. Most getters fall back to a server-wide value from the runtime
 * service when the key is absent. The invoke-accessor and auth cookie timeout getters use fixed
 * defaults instead.
 */
package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.Utils;

import java.util.Map;

/**
 * Application.cfc settings.  The settings come over as a Map, so don't have
 * the typesafe by default Struct option as the scopes do.
 *
 */
public class ApplicationSettings
{
    /**
     * Keys looked up in the settings map; the in-memory file system, session cookie and auth
     * cookie constants name nested maps, and most of the others name keys inside those maps.
     */
    public static final String INVOKE_ACCESSOR = "invokeimplicitaccessor";
    public static final String INMEMORY_FILESYSTEM = "inmemoryfilesystem";
    public static final String INMEMORY_FILESYSTEM_ENABLED = "enabled";
    public static final String INMEMORY_FILESYSTEM_SIZE = "size";
    public static final String SESSION_COOKIE = "SESSIONCOOKIE";
    public static final String AUTH_COOKIE = "AUTHCOOKIE";
    public static final String DOMAIN = "DOMAIN";
    public static final String TIMEOUT = "TIMEOUT";    
    public static final String SECURE = "SECURE";
    public static final String HTTPONLY = "HTTPONLY";
    public static final String DISABLEUPDATE = "DISABLEUPDATE";
    
    /**
     * Read only on each getter's first call, so later changes to this map reach only getters that
     * have not yet run.
     */
    private Map settingsMap;
    /**
     * Each cached field stays null until its getter first runs; after that, the getter returns the
     * stored value without reading the map again.
     */
    private Boolean invokeAccessor = null;
    
    private Boolean applicationInMemoryEnabled = null;
    
    private Integer applicationInMemorySize = null;
    
    private Boolean httpOnlySessionCookie = null;
    
    private Boolean secureSessionCookie = null;
    
    private Integer sessionCookieTimeout = null;
    private Integer authCookieTimeout = null;
    
    private String sessionCookieDomain = null;
    
    private Boolean sessionCookieDisableUpdate = null;
    private Boolean authCookieDisableUpdate = null;
    
    public ApplicationSettings(Map settings) {
        settingsMap = settings; 
    }
    
    public boolean isInvokeAccessorEnabled() {
        if (invokeAccessor == null) {
            // A missing key gives null, and new Boolean(null) is false, so this setting is off by
            // default; any string other than "true" in any case, such as "yes", is also false.
            String key = (String)settingsMap.get(INVOKE_ACCESSOR);
            invokeAccessor = new Boolean(key);
        }
        return invokeAccessor.booleanValue();
    }
    
    public boolean isInMemoryEnabled() {
        if (applicationInMemoryEnabled == null) {
            // When either the nested map or its enabled key is absent, the file system counts as
            // enabled.
            Map inmemoryfilesystem = (Map)settingsMap.get(INMEMORY_FILESYSTEM);
            if(inmemoryfilesystem != null){
                String key = (String)inmemoryfilesystem.get(INMEMORY_FILESYSTEM_ENABLED);
                if(key != null){
                    applicationInMemoryEnabled = new Boolean(key);
                }else{
                    applicationInMemoryEnabled = new Boolean("true");
                }
            }else{
                applicationInMemoryEnabled = new Boolean("true");
            }
        }
        return applicationInMemoryEnabled.booleanValue();
    }
    
	public int getInMemorySize(){
		if(applicationInMemorySize == null){
			Map inmemoryfilesystem = (Map)settingsMap.get(INMEMORY_FILESYSTEM);
			RuntimeService runtimeService = ServiceFactory.getRuntimeService();				
			// The server limit is both the default size and the value used when a configured size
			// is out of range.
			int appLimit = runtimeService.getInMemoryFileSystemAppLimit();
			if(inmemoryfilesystem != null){
				Object key = inmemoryfilesystem.get(INMEMORY_FILESYSTEM_SIZE);
				if((key != null)){
					int size = Cast._int(key);
					// Sizes above this value throw rather than being clamped to the app limit.
					if (size > Utils.getMaxHeapSize()) {
						throw new InMemoryFileSystemAppLimitException(); 
					} else {
						// With an app limit of 100, a size of 50 is kept, while 150 or -1 both
						// become 100.
						if((size >= 0)&&(size <= appLimit)){
							applicationInMemorySize = new Integer(size);
						}else{
							applicationInMemorySize = new Integer(appLimit);
						}
					}
				}else{
					applicationInMemorySize = new Integer(appLimit);	
				}
			}else{
			    applicationInMemorySize = new Integer(appLimit);							
			}						
		}	
		return applicationInMemorySize.intValue();
	}	
	
    public int getAuthCookieTimeout() {
        if (authCookieTimeout == null) { 
            Map authCookie = (Map)settingsMap.get(AUTH_COOKIE);
            if(authCookie != null){
                Object val = authCookie.get(TIMEOUT);
                if(val != null){
                    // A positive value is taken as days and stored as seconds: 1 becomes 86400 and
                    // 0.5 becomes 43200, with the (int) cast dropping any fraction.
                    Double value = Cast._double(val);
                    if(value.doubleValue() > 0){
                        authCookieTimeout = (int)(value.doubleValue() * 24 * 60 * 60);
                    }else{
                        // Zero or negative values are stored with their fraction dropped, so -1
                        // stays -1 and -1.5 becomes -1.
                        authCookieTimeout = value.intValue();
                    }
                    return authCookieTimeout.intValue();
                }
            }
            // No server setting is consulted here; an absent map or timeout key yields -1.
            authCookieTimeout = -1; 
        }
        return authCookieTimeout.intValue();
    }
    
    public boolean isSessionCookieUpdateDisabled(){
    	if (sessionCookieDisableUpdate == null){
    		Map sessionCookie = (Map)settingsMap.get(SESSION_COOKIE);
    		if(sessionCookie != null){
    			Object val = sessionCookie.get(DISABLEUPDATE);
    			if(val != null){
                    String value = (String)val;
                    // A configured value is cached and returned at once; the server setting below
                    // applies only when the nested map or this key is missing.
                    sessionCookieDisableUpdate = Cast._boolean(value);
                    return sessionCookieDisableUpdate.booleanValue();
                }
    		}
            // The server-wide value is cached exactly like a configured one, so later changes to
            // the server setting are not seen by this instance.
            sessionCookieDisableUpdate = ServiceFactory.getRuntimeService().isCFInternalCookiesDisableUpdate();
    	}
    	return sessionCookieDisableUpdate.booleanValue();
    }
    
    public boolean isAuthCookieUpdateDisabled(){
    	if (authCookieDisableUpdate == null){
    		Map authCookie = (Map)settingsMap.get(AUTH_COOKIE);
    		if(authCookie != null){
    			Object val = authCookie.get(DISABLEUPDATE);
    			if(val != null){
                    String value = (String)val;
                    authCookieDisableUpdate = Cast._boolean(value);
                    return authCookieDisableUpdate.booleanValue();
                }
    		}
    		// Uses the same server-wide setting as the session cookie fallback.
    		authCookieDisableUpdate = ServiceFactory.getRuntimeService().isCFInternalCookiesDisableUpdate();
    	}
    	return authCookieDisableUpdate.booleanValue();
    }
    
    public boolean isHttpOnlySessionCookie() {
        if (httpOnlySessionCookie == null) { 
            Map sessionCookie = (Map)settingsMap.get(SESSION_COOKIE);
            if(sessionCookie != null){
                Object val = sessionCookie.get(HTTPONLY);
                if(val != null){
                    String value = (String)val;
                    httpOnlySessionCookie = Cast._boolean(value);
                    return httpOnlySessionCookie.booleanValue();
                }
            }
            // Absent configuration defers to the server-wide session cookie flag.
            httpOnlySessionCookie = ServiceFactory.getRuntimeService().isHttpOnlySessionCookie();
        }
        return httpOnlySessionCookie.booleanValue();
    }
    
    public boolean isSecureSessionCookie() {
        if (secureSessionCookie == null) { 
            Map sessionCookie = (Map)settingsMap.get(SESSION_COOKIE);
            if(sessionCookie != null){
                Object val = sessionCookie.get(SECURE);
                if(val != null){
                    String value = (String)val;
                    secureSessionCookie =  Cast._boolean(value);
                    return secureSessionCookie.booleanValue();
                }
            }
            // Absent configuration defers to the server-wide secure session cookie flag.
            secureSessionCookie = ServiceFactory.getRuntimeService().isSecureSessionCookie();
        }        
        return secureSessionCookie.booleanValue();
    }
    
    public int getSessionCookieTimeout() {
        if (sessionCookieTimeout == null) { 
            Map sessionCookie = (Map)settingsMap.get(SESSION_COOKIE);
            if(sessionCookie != null){
                Object val = sessionCookie.get(TIMEOUT);
                if(val != null){
                    Double value = Cast._double(val);
                    if(value.doubleValue() > 0){
                        // Same days-to-seconds conversion as the auth cookie timeout: 2 becomes
                        // 172800.
                        sessionCookieTimeout = (int)(value.doubleValue() * 24 * 60 * 60);
                    }else{
                        sessionCookieTimeout = value.intValue();
                    }
                    return sessionCookieTimeout.intValue();
                }
            }
            // Unlike the auth cookie, an absent timeout takes the server's session cookie timeout
            // rather than -1.
            sessionCookieTimeout = ServiceFactory.getRuntimeService().getSessionCookieTimeout();
        }
        return sessionCookieTimeout.intValue();
    }
    
    public String getSessionCookieDomain() {
        if (sessionCookieDomain == null) {
            Map sessionCookie = (Map)settingsMap.get(SESSION_COOKIE);
            if(sessionCookie != null){
                Object val = sessionCookie.get(DOMAIN);
                if(val != null){
                    String value = (String)val;
                    // Leading and trailing whitespace is removed before the domain is cached.
                    sessionCookieDomain = value.trim();
                    return sessionCookieDomain;
                }
            }
            // If the runtime service returns null, the field stays null and this lookup repeats on
            // the next call.
            sessionCookieDomain = ServiceFactory.getRuntimeService().getSessionCookieDomain();
        }
        return sessionCookieDomain;
    }
    
    /**
     * Thrown by getInMemorySize when the configured size exceeds the value from
     * Utils.getMaxHeapSize().
     */
    public static class InMemoryFileSystemAppLimitException extends coldfusion.runtime.ApplicationException {
    	
    }
}
