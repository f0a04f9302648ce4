package coldfusion.vfs;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.ram.RamFileSystem;
import org.apache.commons.vfs2.provider.ram.RamFileSystemConfigBuilder;

/**
 * Options of an application's ram:// file system: its size, and the application's name, which
 * makes the options (and so the file system) of each application its own.
 */
public final class ApplicationRamFileSystemConfigBuilder extends FileSystemConfigBuilder {

    private static final ApplicationRamFileSystemConfigBuilder INSTANCE = new ApplicationRamFileSystemConfigBuilder();

    private ApplicationRamFileSystemConfigBuilder() {
        super("ram.");
    }

    public static ApplicationRamFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * The most bytes the file system holds.
     */
    public void setMaxSize(FileSystemOptions opts, long bytes) {
        RamFileSystemConfigBuilder.getInstance().setMaxSize(opts, bytes);
    }

    public void setApplication(FileSystemOptions opts, String appName) {
        setParam(opts, "application", appName);
    }

    protected Class<? extends FileSystem> getConfigClass() {
        return RamFileSystem.class;
    }
}
