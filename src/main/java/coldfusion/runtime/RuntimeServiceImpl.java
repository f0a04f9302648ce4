/*
 * Holds the runtime settings and answers path questions for the server. Settings are read from the
 * config file into a map when start or load runs, so every settings getter needs one of those to
 * have run first. The default charset is static, so all instances share whatever value the most
 * recent load set. Template paths are looked up under the web root first, then under the folders
 * TemplateProxyFactory registers.
 */
package coldfusion.runtime;

import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Iterator;

import javax.servlet.ServletContext;

/**
 * The runtime service: the server root, paths under the web root, and the runtime settings read
 * from its config file (a ConfigMap).
 */
public class RuntimeServiceImpl extends ServiceBase implements RuntimeService {

    /**
     * Starts as UTF-8 and is replaced by the config's value on each load, including when that
     * value is null.
     */
    private static String defaultCharset = "UTF-8";

    private final File configFile;
    private final String rootDir;
    private final ServletContext context;
    protected ConfigMap settings;

    public RuntimeServiceImpl(File configFile, String rootDir, ServletContext context) {
        this.configFile = configFile;
        this.rootDir = rootDir;
        this.context = context;
    }

    public void start() throws ServiceException {
        load();
    }

    public void load() throws ServiceException {
        // Replaces the whole settings map, so getters see only the newly read values after this.
        settings = (ConfigMap) deserialize(configFile);
        defaultCharset = (String) settings.get("defaultCharset");
    }

    public static String getDefaultCharset() {
        return defaultCharset;
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getRealPath(String path) {
        return context.getRealPath(path);
    }

    /**
     * The file under the web root, else the file under the first folder components are resolved
     * from that has it (see TemplateProxyFactory.getRoots); the web root's when none has it.
     */
    public File resolveTemplatePath(String path) {
        File file = new File(getRealPath(path));
        // The loop condition checks file.exists() before each step, so the web root's file wins,
        // and otherwise the first root that has the file. For example, "/api/Hello.cfc" missing
        // under the web root but present under roots A and B gives A/api/Hello.cfc.
        for (Iterator<File> it = TemplateProxyFactory.getRoots().iterator(); !file.exists() && it.hasNext();) {
            File other = new File(it.next(), path);
            if (other.exists())
                file = other;
        }
        return file;
    }

    public boolean isTrustedCache() {
        return flag("trustedCache");
    }

    public boolean isDisableUnnamedApplication() {
        return flag("disableUnnamedApplication");
    }

    public boolean isUseJ2eeSession() {
        return flag("useJ2eeSession");
    }

    public boolean isInMemoryFileSystemEnabled() {
        return flag("inMemoryFileSystemEnabled");
    }

    public int getInMemoryFileSystemLimit() {
        return ((Integer) settings.get("inMemoryFileSystemLimit")).intValue();
    }

    public int getInMemoryFileSystemAppLimit() {
        return ((Integer) settings.get("inMemoryFileSystemAppLimit")).intValue();
    }

    public boolean isCFInternalCookiesDisableUpdate() {
        return flag("cfInternalCookiesDisableUpdate");
    }

    public boolean isHttpOnlySessionCookie() {
        return flag("httpOnlySessionCookie");
    }

    public boolean isSecureSessionCookie() {
        return flag("secureSessionCookie");
    }

    public int getSessionCookieTimeout() {
        return ((Integer) settings.get("sessionCookieTimeout")).intValue();
    }

    public String getSessionCookieDomain() {
        return (String) settings.get("sessionCookieDomain");
    }

    /**
     * The URL path of the folder that holds the client scripts pages import, such as
     * "/CFIDE/scripts/".
     */
    public String getCFFormScriptSrc() {
        return (String) settings.get("cfFormScriptSrc");
    }

    private boolean flag(String key) {
        // A missing key or a non-Boolean value, such as the String "true", reads as false.
        return Boolean.TRUE.equals(settings.get(key));
    }

    public boolean timeoutRequests() {
        return flag("timeoutRequests");
    }

    public long getRequestTimeoutLimit() {
        // Casting to Number lets an Integer or a Long stored in the config both work.
        return ((Number) settings.get("requestTimeoutLimit")).longValue();
    }

    /**
     * Uses the given context, not the one this service holds.
     */
    public String getRealPath(ServletContext context, String path) {
        return context.getRealPath(path);
    }

    public File resolveTemplateName(String name, String ext) {
        // Turns dots into folders, so name "api.Hello" with ext ".cfc" is looked up as
        // "/api/Hello.cfc". The result is null when no root has that file.
        File file = resolveTemplatePath("/" + name.replace('.', '/') + ext);
        return file.exists() ? file : null;
    }
}
