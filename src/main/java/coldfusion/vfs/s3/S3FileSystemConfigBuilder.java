package coldfusion.vfs.s3;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Options of an application's s3:// file system: the account's keys and where new buckets go.
 * No s3 provider is registered with commons-vfs, so no s3:// file opens; the options are kept
 * for one.
 */
public final class S3FileSystemConfigBuilder extends FileSystemConfigBuilder {

    private static final S3FileSystemConfigBuilder INSTANCE = new S3FileSystemConfigBuilder();

    private S3FileSystemConfigBuilder() {
        super("s3.");
    }

    public static S3FileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    public void setAccessKeyID(FileSystemOptions opts, String accessKeyId) {
        setParam(opts, "accessKeyId", accessKeyId);
    }

    public void setSecretAccessKey(FileSystemOptions opts, String secretAccessKey) {
        setParam(opts, "secretAccessKey", secretAccessKey);
    }

    public void setDefaultLocation(FileSystemOptions opts, String location) {
        setParam(opts, "defaultLocation", location);
    }

    protected Class<? extends FileSystem> getConfigClass() {
        return FileSystem.class;
    }
}
