package coldfusion.util;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Server helpers: request paths, file paths and the JVM's limits.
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

    /**
     * The file of a path with "." and ".." resolved and links followed; when the file system
     * cannot tell, the absolute file.
     */
    public static File getCanonicalFile(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static String getCanonicalPath(String path) {
        return getCanonicalFile(path).getPath();
    }

    /**
     * The directory of the current page (the current FusionContext's page path, or that path
     * itself when it is a directory), else the web root; it ends with a separator.
     */
    public static String getTemplatePathBaseDir() {
        FusionContext context = FusionContext.getCurrent();
        String page = context == null ? null : context.getPagePath();
        if (page == null)
            return expandPath("/", null);
        File dir = new File(page);
        if (!dir.isDirectory())
            dir = dir.getAbsoluteFile().getParentFile();
        return getCanonicalPath(dir.getPath()) + File.separator;
    }

    /**
     * The file path of a page's path, as a page's expandPath gives it: a path starting with a
     * slash is under the web root, any other under the directory of the current page (see
     * getTemplatePathBaseDir). A path ending with a slash gives a path ending with a separator,
     * so "/" gives the web root followed by a separator.
     *
     * @param pageContext the page's context; the current page comes from the FusionContext
     */
    public static String expandPath(String path, PageContext pageContext) {
        boolean absolute = path.startsWith("/") || path.startsWith("\\");
        String base = absolute ? ServiceFactory.getRuntimeService().getRealPath("/") : getTemplatePathBaseDir();
        String expanded = getCanonicalPath(new File(base, path).getPath());
        boolean dir = path.endsWith("/") || path.endsWith("\\");
        return dir && !expanded.endsWith(File.separator) ? expanded + File.separator : expanded;
    }
}
