package coldfusion.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Server helpers: request paths and the JVM's limits.
 */
public class Utils {

    /**
     * The most memory the JVM will use, in megabytes.
     */
    public static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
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
