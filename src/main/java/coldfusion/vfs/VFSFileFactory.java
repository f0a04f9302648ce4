package coldfusion.vfs;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * This is a util class. It wraps around VFile class.
 * It is used by FileTag to provide read/write access of files and directories from Remote file systems
 *
 */
public class VFSFileFactory {

    private static final String RAM_PROTOCOL_PREFIX = "ram:/";
    /**
     * Separator used when joining VFS paths, whatever the platform; plain java.io.File paths keep
     * File.separatorChar.
     */
    public static final String FORWARD_PATH_SEPERATOR = "/";
    public static final String BACKWARD_PATH_SEPERATOR = "\\";

    /**
     * This function fetches the appropriate File object based on the path/url
     *
     * @param String and this may a be a path/url of a local/remote file/directory
     * @return returns the File object , which can be a VFile or a nromal File
     */

    public static File getFileObject(String path) {

        if (path == null)
            throw new NullPointerException();

        // Only paths whose scheme VFile supports become a VFile; anything else, including a plain
        // local path, goes to java.io.File unchanged.
        if (checkIfVFile(path)) {
            try {
                return new VFile(path);
            } catch (FileSystemException e) {
                //Not sure if this can happen since checkIfVFile checks this for us.
                throw new FileTag.SingleFileOperationException("create", e, path);
            }
        } else {
            return new File(path);
        }
    }

    /**
     * This corresponding to the File(parent,child) constructor
     *
     * @param parent -The absolute path name of the parent.This may a be a path/url of a local/remote file/directory
     * @param child -The path name we want to find example  test/foo.txt
     * @return -returns the File object this file can be an local or a remote file
     */
    public static File getFileObject(String parent, String child) {
        if (parent == null || child == null)
            throw new NullPointerException();

        if (checkIfVFile(parent)) {
            String finalPath = parent;

            if (!endsWithSeperator(finalPath))
                finalPath = finalPath.concat(FORWARD_PATH_SEPERATOR);

            finalPath = finalPath.concat(child);

            try {
                return new VFile(finalPath);
            } catch (FileSystemException e) {
                //Not sure if this can happen since checkIfVFile checks this for us.
                throw new FileTag.SingleFileOperationException("create", e, finalPath);
            }
        } else {
            return new File(parent, child);
        }

    }

    /**
     * This corresponding to the File(File parent,String child) constructor
     *
     * @param parent - The abstract path name of the parent directory
     * @param child -The path name we want to find example  test/foo.txt
     * @return -returns the File object new File instance
     */
    public static File getFileObject(File parent, String child) {

        if (parent == null || child == null)
            throw new NullPointerException();

        // The VFS test runs on the parent's absolute path string, not on its type, so the form of
        // that path decides the branch.
        if (checkIfVFile(parent.getAbsolutePath())) {
            String finalPath = parent.getAbsolutePath();

            if (!endsWithSeperator(parent.getAbsolutePath()))
                finalPath = finalPath.concat(FORWARD_PATH_SEPERATOR);

            finalPath = finalPath.concat(child);

            try {
                return new VFile(finalPath);
            } catch (FileSystemException e) {
                //Not sure if this can happen since checkIfVFile checks this for us.
                throw new FileTag.SingleFileOperationException("create", e, finalPath);
            }
        } else {
            return new File(parent, child);
        }


    }

    /**
     * This corresponding to the File(URI uri) constructor
     *
     * @param uri - an absolute URI that denotes this abstract pathname
     * @return this returns an instance of the File Object
     */
    public static File getFileObject(URI uri) {

        if (uri == null)
            throw new NullPointerException();

        // Non-VFS URIs go to File(URI), which throws IllegalArgumentException unless the URI is
        // absolute, hierarchical and uses the file scheme.
        if (checkIfVFile(uri.toString())) {
            try {
                return new VFile(uri.toString());
            } catch (FileSystemException e) {
                //Not sure if this can happen since checkIfVFile checks this for us.
                throw new FileTag.SingleFileOperationException("create", e, uri.toString());
            }
        } else {
            return new File(uri);
        }

    }

    /**
     * This corresponding to the FileInputStream(String path) constructor
     *
     * @param url - The system-dependent file name or URL to read or write to
     * @return InputStream - returns the InputStream of the local or remote file
     * @throws FileNotFoundException
     */

    public static InputStream getInputStream(String url) throws FileNotFoundException {

        if (url == null)
            throw new NullPointerException();

        if (checkIfVFile(url)) {
            VFile file = null;
            try {
                file = new VFile(url);
                return file.getInputStream();
            } catch (FileSystemException e) {
                // The VFS failure is logged and rethrown as FileNotFoundException, so both
                // branches surface the same checked type as FileInputStream.
                CFLogs.APPLICATION_LOG.error( e);
                // file is still null when the VFile constructor itself failed, so the message then
                // falls back to the raw url.
                String path = file != null ? file.getFriendlyName() : url;
                throw new FileNotFoundException(path);
            }

        } else {
            return new FileInputStream(url);
        }
    }

    /**
     * This corresponding to the FileInputStream(File) constructor
     *
     * @param File - The file object to read or write to
     * @return InputStream - returns the InputStream of the local or remote file
     * @throws FileNotFoundException
     */
    public static InputStream getInputStream(File file) throws FileNotFoundException {

        if (file == null)
            throw new NullPointerException();

        // The branch is chosen by runtime type, not by scheme, so a plain File is always read
        // through FileInputStream.
        if (file instanceof VFile) {
            VFile vfile = (VFile) file;
            try {
                return vfile.getInputStream();
            } catch (FileSystemException e) {
                CFLogs.APPLICATION_LOG.error( e);
                throw new FileNotFoundException(vfile.getFriendlyName());
            }

        } else {
            return new FileInputStream(file);
        }
    }

    /**
     * Checks whether a given file exists, this handles both local and remote files.
     * A remote file counts as existing if its input stream can be opened.
     * @param file - The file object to check
     * @return true if the file exists
     */
    public static boolean exists(File file) {

        if (file == null)
            throw new NullPointerException();

        if (file instanceof VFile) {
            VFile vfile = (VFile) file;
            try {
                // Existence is judged by opening a stream, so an entry that exists but cannot be
                // opened for reading reports false. Any exception, including one from close,
                // counts as absent.
                InputStream is = vfile.getInputStream();
                if(is!=null)is.close();
                return true;
            }catch (Exception ex){
                return false;
            }

        } else {
            return file.exists();
        }
    }

    /**
     * This gets the OutputStream for a given file , this handles both local and remote files
     * @param url - The url/path to read or write the file
     * @return OutputStream for the file
     * @throws FileNotFoundException
     */
    public static OutputStream getOutputStream(String url) throws FileNotFoundException {

        if (url == null)
            throw new NullPointerException();

        return fetchOutputStream(url,false);

    }

    /**
     * This gets the OutputStream for a given file , this handles both local and remote files
     * @param File - The file object to read or write the file
     * @return OutputStream for the file
     * @throws FileNotFoundException
     */
    public static OutputStream getOutputStream(File file) throws FileNotFoundException {

        if (file == null)
            throw new NullPointerException();

        return fetchOutputStreamFromFile(file,false);

    }

    /**
     * This gets the OutputStream for a given file , this handles both local as well as remote files
     * @param url - The system-dependent file name or URL to read or write to
     * @param append - append toggle
     * @return OutputStream for the file
     * @throws FileNotFoundException
     */
    public static OutputStream getOutputStream(String url, boolean append) throws FileNotFoundException {

        if (url == null)
            throw new NullPointerException();

        return fetchOutputStream(url,append);

    }

    /**
     * This gets the OutputStream for a given file , this handles both local as well as remote files
     * @param File - The file object to read or write the file
     * @return OutputStream for the file
     * @throws FileNotFoundException
     */
    public static OutputStream getOutputStream(File file,boolean append) throws FileNotFoundException {

        if (file == null)
            throw new NullPointerException();

        return fetchOutputStreamFromFile(file,append);

    }

    /**
     * True when the url has a scheme VFile supports. For ram urls this is also the gate: it throws
     * VFSException when the in-memory file system is off server-wide, and VFSApplicationException
     * when the current application disables it, instead of returning false.
     */
    public static boolean checkIfVFile(String url) {

        String scheme = UriParser.extractScheme(url);

        if (scheme != null && VFile.isSchemeSupported(scheme)) {
            // The in-memory file system must be enabled on the server and for the current application
            if (scheme.equalsIgnoreCase("ram")) {
                // If the runtime service is unavailable, the ram checks are skipped and the url
                // still counts as a VFile.
                try {
                    if (!ServiceFactory.getRuntimeService().isInMemoryFileSystemEnabled())
                        throw new VFSException();

                    // Without an application scope, only the server-wide setting applies.
                    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
                    if(appScope != null){
                        ApplicationSettings appSettings = appScope.getApplicationSettings();
                        if (!appSettings.isInMemoryEnabled())
                            throw new VFSApplicationException();
                    }
                } catch (ServiceFactory.ServiceNotAvailableException ex) {
                    //ignore
                }
            }
            return true;
        } else {
            return false;
        }

    }

    public static boolean needsPermissionCheck(String url) {

        String scheme = UriParser.extractScheme(url);

        if (scheme != null && VFile.isSchemeSupported(scheme)) {
            return scheme.equalsIgnoreCase("ram");
        } else {
            return true;
        }
    }
    /**
     *
     * This fetches the ColdFusion specific seperator depending on the protocol for a given path
     * @param url    This may a be a path/url of a local/remote file/directory
     * @return returns ColdFusion seperator i.e /
     */
    public static char getSeperatorChar(String url) {
        if (url == null)
            throw new NullPointerException();

        // checkIfVFile can throw here for a ram url when in-memory storage is disabled.
        if (checkIfVFile(url))
            return FORWARD_PATH_SEPERATOR.charAt(0);
        else
            return File.separatorChar;

    }

    /**
     *
     * This fetches and returns the OutputStream from the local or remote file system
     * @param url  -This may a be a path/url of a local/remote file/directory
     * @param append -flag is used to specify for the write operations on the output stream as being in append mode or overwrite mode
     * @return returns OutputStream of the file
     * @throws FileNotFoundException
     */
    private static OutputStream  fetchOutputStream(String url, boolean append) throws FileNotFoundException {

        if (checkIfVFile(url)) {

            VFile vfile = null;

            try {

                vfile = new VFile(url);

                // The parent must already exist; no directories are created. This
                // FileNotFoundException is not a FileSystemException, so it leaves the method
                // without being logged.
                if (vfile.getParentFile() == null || !vfile.getParentFile().exists())
                    throw new FileNotFoundException(vfile.getFriendlyName());

                return (new VFile(url)).getOutputStream(append);

            } catch (FileSystemException e) {
                CFLogs.APPLICATION_LOG.error( e);
                // vfile is null only when its constructor failed.
                String path = vfile != null ? vfile.getFriendlyName() : url;

                throw new FileNotFoundException(path);
            }

        } else {
            return new FileOutputStream(url, append);
        }

    }

    /**
     * Fetches the outputstream from the provided file
     * @param file
     * @param append
     * @return
     * @throws FileNotFoundException
     */
    private static OutputStream fetchOutputStreamFromFile(File file, boolean append) throws FileNotFoundException {
        // As in getInputStream(File), the type picks the branch, not the scheme.
        if (file instanceof VFile) {
            VFile vfile = (VFile) file;

            try {
                // Same parent-must-exist rule as fetchOutputStream.
                if (vfile.getParentFile() == null || !vfile.getParentFile().exists())
                    throw new FileNotFoundException(vfile.getFriendlyName());

                return vfile.getOutputStream(append);
            } catch (FileSystemException e) {
                CFLogs.APPLICATION_LOG.error( e);
                throw new FileNotFoundException(vfile.getFriendlyName());
            }

        } else {
            return new FileOutputStream(file, append);
        }
    }

    private static boolean endsWithSeperator(String path) {

        // Both separators count, so a Windows-style parent ending in \ is not given an extra /. A
        // null path yields false.
        if (path != null && (path.endsWith(FORWARD_PATH_SEPERATOR) || path.endsWith(BACKWARD_PATH_SEPERATOR)))
            return true;

        return false;
    }

}
