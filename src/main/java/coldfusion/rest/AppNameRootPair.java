/*
 * Holds one REST application's root folder, together with the name, settings, CFC folders and
 * skip-on-error flag that are filled in later; a name given when the pair is built outranks any
 * name set later.
 */
package coldfusion.rest;

import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.util.Map;

/**
 * Holds an application root and the REST settings RestAppAdapter derives lazily from it.
 * initialized records that derivation ran; one that failed leaves it unset.
 */
public class AppNameRootPair {

    /**
     * Set only by the constructors and never changed, so a non-null given name always wins in
     * getAppName.
     */
    private String givenName = null;
    private String appName;
    private File appRoot;
    private Map appSettings;
    private File[] restDirectory;
    private boolean initialized;
    /**
     * Null means the value is not yet known; RestAppAdapter reads null as a cue to initialize the
     * pair.
     */
    private Boolean skipCFCOnError = null;

    public Boolean getSkipCFCOnError()
    {
        return skipCFCOnError;
    }

    public void setSkipCFCOnError(Boolean skipCFCOnError)
    {
        this.skipCFCOnError = skipCFCOnError;
    }

    public AppNameRootPair(String appName, File appRoot) {
        // An empty name becomes null, so getAppName falls back to the name set later from the
        // application file.
        appName = "".equals(appName) ? null : appName;
        this.givenName = appName;
        this.appRoot = appRoot;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized() {
        this.initialized = true;
    }
    
    /**
     * Clears the folders but keeps the name, settings and skip flag; reset also clears the derived
     * name and the skip flag, and neither method touches appSettings or givenName.
     */
    public void setUnInitialized() {
        this.initialized = false;
        this.restDirectory = null;
    }

    public AppNameRootPair(String appName, String appRoot) {
        this(appName, new File(appRoot));
    }

    public File[] getRestDirectory() {
        return this.restDirectory;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppRoot(File appRoot) {
        this.appRoot = appRoot;
    }

    public void setAppSettings(Map appSettings) {
        this.appSettings = appSettings;
    }

    public void setRestDirectory(File[] restDirectory) {
        this.restDirectory = restDirectory;
    }

    public String getAppName() {
        if (this.givenName != null) {
            return this.givenName;
        }

        return this.appName;
    }

    public Map getAppSettings() {
        return this.appSettings;
    }

    public File getAppRoot() {
        return this.appRoot;
    }

    public void reset() {
        restDirectory = null;
        appName = null;
        initialized = false;
        skipCFCOnError = null;
    }

    public static class InvalidRestDirectoryException extends ApplicationException {

        public String path;
        public String name;

        public InvalidRestDirectoryException(String name, String path) {
            super();
            this.path = path;
            this.name = name;
        }

    }

    
}
