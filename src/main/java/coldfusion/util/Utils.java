package coldfusion.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Server helpers: request paths, files and the JVM's limits.
 */
public class Utils {

    /**
     * The most memory the JVM will use, in megabytes.
     */
    public static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * The file of the path with links and "." and ".." resolved; when the file system cannot say,
     * the absolute file.
     */
    public static File getCanonicalFile(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static String getContextPath(HttpServletRequest request) {
        return request.getContextPath();
    }

    public static String getServletPath(HttpServletRequest request) {
        return request.getServletPath();
    }

    public static String getQueryString(HttpServletRequest request) {
        return request.getQueryString();
    }

    public static String getRequestURI(HttpServletRequest request) {
        return request.getRequestURI();
    }

    public static String getPathInfo(HttpServletRequest request) {
        return request.getPathInfo();
    }
}
