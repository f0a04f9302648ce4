/*
 * Supplies Commons VFS FileSystemOptions for a URI by its scheme: "ram" and "s3" options are built
 * once per current application name and cached, while every other scheme shares one default
 * instance. RAM options carry a per-application size cap, and each newly cached cap is added to a
 * running total that must stay within the server-wide limit. cleanRAMFileSystem later subtracts
 * that cap, drops the cache entry and closes the application's RAM file system. The methods here
 * that read or change the caches or the total are synchronized on the class.
 */
package coldfusion.vfs;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.s3.S3FileSystemConfigBuilder;
import coldfusion.vfs.s3.S3FileUploadUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.UriParser;

public class VFSFileSystemOptionFactory {

    /**
     * Shared by every scheme other than ram and s3; nothing here adds settings to it.
     */
    private static FileSystemOptions defaultFSO = new FileSystemOptions();

    /**
     * Application name to RAM options; an entry's presence is what fileSystemExists reports.
     */
    private static Map ramFileSystemOptions = new HashMap();

    /**
     * Application name to S3 options; entries are never removed here, so an application's S3
     * settings are read only on its first S3 request.
     */
    private static Map s3FileSystemOptions = new HashMap();

    public static final int INMEMORYFILESYSTEMLIMIT_DEFAULT = 100;

    public static final int INMEMORYFILESYSTEMAPPLIMIT_DEFAULT = 20;

    /**
     * Sum of the caps of cached RAM options, counted before the conversion to bytes.
     */
    public static Integer totalAppRamSize=0;

    /**
     * Fallback returned by getRAMFileSystemOptions when there is no current request context.
     */
    public static FileSystemOptions fs = new FileSystemOptions();

    static {
        ApplicationRamFileSystemConfigBuilder.getInstance().setMaxSize(fs, 1);
    }


    public static FileSystemOptions getFileSystemOptions(String uri) {

        String scheme = UriParser.extractScheme(uri);

        if (scheme.equalsIgnoreCase("ram"))
            return getRAMFileSystemOptions();
        if (scheme.equalsIgnoreCase("s3"))
            return getS3FileSystemOptions(uri);

        return defaultFSO;

    }

    private static synchronized FileSystemOptions getS3FileSystemOptions(String uri) {
        String appName = FusionContext.getCurrent().getApplicationName();
        FileSystemOptions fso = (FileSystemOptions) s3FileSystemOptions.get(appName);
        if (fso == null) {
            fso = new FileSystemOptions();
            Map appSettings = AppHelper.getApplicationSetting();
            if(appSettings != null) {
                Map s3Settings = (Map)appSettings.get("s3");
                if(s3Settings != null) {
                    String accessKeyId = (String) s3Settings.get("accessKeyId");
                    String secretAccessKey = (String)s3Settings.get("awsSecretKey");
                    String defaultLocation = (String)s3Settings.get("defaultlocation");
                    // A non-numeric value is ignored. A parsed value goes into a static field of
                    // S3FileUploadUtil, so it applies to every application, not only this one.
                    String multipartFileSize = (String)s3Settings.get("minsizeformultipart");
                    if(multipartFileSize != null){
                        try{
                            S3FileUploadUtil.SIMPLE_UPLOADER_MAX_FILE_SIZE = Integer.parseInt(multipartFileSize);
                        }catch(NumberFormatException ex){
                            // ignore
                        }
                    }
                    S3FileSystemConfigBuilder configBuilder = S3FileSystemConfigBuilder.getInstance();
                    configBuilder.setAccessKeyID(fso, accessKeyId);
                    configBuilder.setSecretAccessKey(fso, secretAccessKey);
                    configBuilder.setDefaultLocation(fso, defaultLocation);
                }
            }
            // Cached even when the application has no "s3" settings, so later calls return the
            // same empty options.
            s3FileSystemOptions.put(appName, fso);
        }
        return fso;
    }

    public static synchronized FileSystemOptions getRAMFileSystemOptions() {
        // org.apache.commons.vfs2.impl.DefaultFileSystemManager needs to close the file system once application goes down.
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null)
            return fs;

        String appName = fc.getApplicationName();
        FileSystemOptions fso = (FileSystemOptions) ramFileSystemOptions.get(appName);
        if (fso == null) {
            fso = new FileSystemOptions();
            RuntimeService runtime = null;
            try {
                runtime = ServiceFactory.getRuntimeService();
            } catch (Exception ex) {
                //ignore
            }

            // If the runtime service is unavailable or in-memory storage is off, empty options are
            // cached and nothing is added to the total.
            if (runtime != null && runtime.isInMemoryFileSystemEnabled()) {

                // The server's per-application limit is the default cap; an application scope,
                // when found, replaces it with its own size and enabled flag.
                int maxSize = runtime.getInMemoryFileSystemAppLimit();
                int globalLimit = runtime.getInMemoryFileSystemLimit();

                boolean appEnabled = true;

                ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                if (appScope != null) {
                    ApplicationSettings appSettings = appScope.getApplicationSettings();
                    maxSize = appSettings.getInMemorySize();
                    appEnabled = appSettings.isInMemoryEnabled();
                }

                if (appEnabled) {
                    // The cap is set in bytes, e.g. 20 becomes 20 * 1024 * 1024 = 20,971,520. The
                    // 1024L keeps the product in long arithmetic.
                    ApplicationRamFileSystemConfigBuilder.getInstance().setMaxSize(fso, maxSize * 1024L * 1024);
                    // Setting the applicationName into the fso allows us to close the application scoped filesystem once the application is done.
                    ApplicationRamFileSystemConfigBuilder.getInstance().setApplication(fso, appName);
                }

                // Counted even when the application disabled in-memory storage. Example: total 90,
                // cap 20, limit 100 gives 110 > 100 and a throw; nothing is cached, so the next
                // call tries again.
                if (totalAppRamSize + maxSize > globalLimit)
                            throw new InMemoryLimitExceededException(globalLimit);
                else
                    totalAppRamSize += maxSize;
            }
            ramFileSystemOptions.put(appName, fso);
        }


        return fso;
    }

    /**
     * Returns if a fileSystemOptions object exists
     * @param appName
     * @return
     */
    public static synchronized boolean fileSystemExists(String appName){
        boolean exists = false;
        FileSystemOptions fso = (FileSystemOptions)ramFileSystemOptions.get(appName);
        if (fso != null)
            exists = true;
        return exists;
    }

    /**
     * Carries the server-wide limit that adding an application's cap would have exceeded.
     */
    public static class InMemoryLimitExceededException extends ApplicationException {
        private int globalLimit;

        public InMemoryLimitExceededException(int globalLimit) {
            this.globalLimit = globalLimit;
        }

        public int getglobalLimit() {
            return this.globalLimit;
        }

    }
    public static synchronized int getTotalAppRamSize() {
        return totalAppRamSize;
    }

    // Releases the application's RAM file system and its share of the global in-memory size
    public static synchronized void cleanRAMFileSystem(String appName) {
        FileSystemOptions fso = (FileSystemOptions)ramFileSystemOptions.get(appName);
        if(fso != null){
            // The size subtracted is the application's current setting, when its scope is still
            // found: it was counted whether or not the application enabled in-memory storage.
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            // If the scope is no longer found, nothing is subtracted, so the total keeps this
            // application's cap.
            if (appScope != null) {
                ApplicationSettings appSettings = appScope.getApplicationSettings();
                int maxSize = appSettings.getInMemorySize();
                totalAppRamSize -= maxSize;
            }
            ramFileSystemOptions.remove(appName);
            try {
                // Resolving the RAM root with the same options finds the file system instance made
                // for this application, which is then closed.
                FileObject fo = VFile.fsManager.resolveFile("ram://", fso);
                VFile.fsManager.closeFileSystem(fo.getFileSystem());
            }catch(Exception ex){
                // ignore
            }
        }
    }

    /**
     * Carries a per-application in-memory limit for whoever throws it.
     */
    public static class ApplicationInMemoryLimitException extends ApplicationException {

        private int appLimit;

        public ApplicationInMemoryLimitException(int appLimit) {
            this.appLimit = appLimit;
        }

        public int getAppLimit() {
            return this.appLimit;
        }
    }


}
