package coldfusion.server;

import java.io.File;

/**
 * The runtime settings of the server: where its root and the web root lie, and how template paths
 * resolve.
 */
public interface RuntimeService extends Service {

    /**
     * The server root folder, which holds the services' config files.
     */
    public String getRootDir();

    /**
     * The file system path of a path under the web root.
     */
    public String getRealPath(String path);

    /**
     * The file of a template path under the web root.
     */
    public File resolveTemplatePath(String path);
}
