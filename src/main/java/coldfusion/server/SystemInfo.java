package coldfusion.server;

import java.io.File;

/**
 * Facts about the machine and how the server is deployed.
 */
public class SystemInfo {

    public static boolean isWindows() {
        return File.separatorChar == '\\';
    }

    /**
     * Whether the server runs its own web server. It always runs as a web application inside a
     * servlet container, so never.
     */
    public static boolean isStandalone() {
        return false;
    }
}
