/*
 * Wraps a commons-vfs FileObject as a java.io.File, so code that takes Files can also take virtual
 * paths. One FileSystemManager, fetched once when the class loads, resolves every path. Path,
 * parent, existence and streams all go to the wrapped FileObject rather than to the local disk,
 * and errors from the file system come back as null or false, as File reports them.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;

/**
 * A file of a virtual file system (ram://, ftp://, s3://), resolved through commons-vfs with the
 * options VFSFileSystemOptionFactory gives its scheme; its path is its URI.
 */
public class VFile extends File {

    private static final long serialVersionUID = 1L;

    private static final List<String> SCHEMES = Arrays.asList("ram", "ftp", "s3");

    public static FileSystemManager fsManager;

    static {
        try {
            fsManager = VFS.getManager();
        } catch (FileSystemException e) {
            // If the manager cannot be had, class initialisation fails, and every later use of
            // VFile in this JVM throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Transient: it is left out when the File is serialized.
     */
    private final transient FileObject fileObject;

    public VFile(String path) throws FileSystemException {
        this(fsManager.resolveFile(path, VFSFileSystemOptionFactory.getFileSystemOptions(path)));
    }

    private VFile(FileObject fileObject) {
        // The File's own path is set to the URI too, so File methods that read it agree with
        // getPath.
        super(fileObject.getName().getURI());
        this.fileObject = fileObject;
    }

    /**
     * Whether files of the scheme are VFiles.
     */
    public static boolean isSchemeSupported(String scheme) {
        // Lower-casing in the English locale lets "RAM" or "Ftp" match, and keeps locale-specific
        // case rules from changing the letters.
        return SCHEMES.contains(scheme.toLowerCase(Locale.ENGLISH));
    }

    public String getPath() {
        return fileObject.getName().getURI();
    }

    public String getAbsolutePath() {
        return getPath();
    }

    /**
     * The URI without a password.
     */
    public String getFriendlyName() {
        return fileObject.getName().getFriendlyURI();
    }

    public File getParentFile() {
        try {
            FileObject parent = fileObject.getParent();
            // The parent object is wrapped directly rather than resolved again, so it stays on the
            // same file system with the same options; a root has no parent and gives null.
            return parent == null ? null : new VFile(parent);
        } catch (FileSystemException e) {
            return null;
        }
    }

    public boolean exists() {
        try {
            return fileObject.exists();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public InputStream getInputStream() throws FileSystemException {
        return fileObject.getContent().getInputStream();
    }

    public OutputStream getOutputStream(boolean append) throws FileSystemException {
        return fileObject.getContent().getOutputStream(append);
    }
}
