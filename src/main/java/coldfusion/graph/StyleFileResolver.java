/*
 * Finds and reads a chart style as one line of text for a chart type and an optional style name. A
 * named style is tried first under the template base directory, then under the application's
 * chartStyleDirectory setting joined to the application path, then under that setting as given,
 * and finally under the server root's charting/styles folder. With no style name, the chart type
 * minus a trailing "3d" picks a server style. Each candidate path is checked by canonical path to
 * stay inside its base, and a failed lookup is retried once with the names cut at their first
 * "3d".
 */
package coldfusion.graph;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppHelper;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.ChartTag;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class StyleFileResolver {

    private String chartType;
    private String style;
    /**
     * Set only when no style is given; for example a chart type "bar3d" gives "bar".
     */
    private String defaultStyle;
    private static final String REL_STYLE_DIR = "charting/styles/";
    private static final String DEFAULT_XD_STYLE = "default";
    private static final String CHART_STYLE_DIRECTORY = "chartStyleDirectory";
    /**
     * Returned when no style name is given and the default name is null or resolves outside the
     * server styles folder.
     */
    private static final String BASE_STYLE_CONTENT = "{\"graphset\" : [{\"legend\" : {}}]}";

    public StyleFileResolver(String chartType, String style) {
        this.chartType = chartType;
        this.style = style;
        // The mapped type replaces the given one only when the lookup returns non-null; otherwise
        // the raw chart type is kept.
        String mappedChartType = InteractiveChart.getChartType(chartType);
        if (mappedChartType != null) {
            this.chartType = mappedChartType;
        }
        if (style == null){
            defaultStyle = this.chartType;
            if (defaultStyle != null && defaultStyle.endsWith("3d")) {
                defaultStyle = defaultStyle.substring(0, defaultStyle.length() - 2);
            }
        }
    }

    /**
     * A second UnknownStyleFileException is not caught and reaches the caller. Because indexOf is
     * used rather than endsWith, a name such as "pie3dx" is retried as "pie".
     */
    String readStyle() throws FileNotFoundException {
        String tempStyle = style;
        String defaultStyleName = defaultStyle;

        try {
            return this.readStyle(tempStyle, defaultStyleName);
        } catch (ChartTag.UnknownStyleFileException usfex) {
            int indexOf3D = -1;
            if (tempStyle != null) {
                indexOf3D = tempStyle.indexOf("3d");
                if (indexOf3D != -1) {
                    tempStyle = tempStyle.substring(0, indexOf3D);
                }
            }

            if (defaultStyleName != null) {
                indexOf3D = defaultStyleName.indexOf("3d");
                if (indexOf3D != -1) {
                    defaultStyleName = defaultStyleName.substring(0, indexOf3D);
                }
            }

            return this.readStyle(tempStyle, defaultStyleName);
        }
    }

    private String readStyle(String styleName, String defaultStyleName) throws FileNotFoundException {
        String styleFile = null;
        if (styleName != null) {
            // Try to search in template directory first
            String templatePath = Utils.getTemplatePathBaseDir();
            // The name is appended to the template base as given, so no leading slash is stripped
            // here, unlike getStyleFromBasePath.
            File styleFileFromTemplate = new File(templatePath + styleName);
            if (styleFileFromTemplate.exists() && isInsideBase(styleFileFromTemplate, templatePath)) {
                return readFileContent(styleFileFromTemplate);
            }

            String chartStyleDir = (String) AppHelper.getApplicationSetting(CHART_STYLE_DIRECTORY);
            if (chartStyleDir != null) {
                FusionContext context = FusionContext.getCurrent();
                if (context == null) {
                    // Without a current request context the search stops here with null and never
                    // reaches the server styles.
                    return null;
                }
                String appCFCpath = context.getApplicationPath();
                if (appCFCpath != null) {
                    if (!appCFCpath.endsWith(File.separator)) {
                        appCFCpath = appCFCpath + File.separator;
                    }
                    styleFile = getStyleFromBasePath(styleName, appCFCpath + chartStyleDir + File.separator);
                    if (styleFile != null && (new File(styleFile).exists())) {
                        return readFileContent(styleFile);
                    }

                }
                // A relative setting here is resolved against the process working directory, as
                // java.io.File does.
                if (!chartStyleDir.endsWith(File.separator)) {
                    chartStyleDir = chartStyleDir + File.separator;
                }
                styleFile = getStyleFromBasePath(styleName, chartStyleDir);
                if (styleFile != null && (new File(styleFile).exists())) {
                    return readFileContent(styleFile);
                }
            }

            // A missing server file becomes UnknownStyleFileException, which makes the public
            // readStyle retry without "3d".
            String cfroot = getCFRoot();
            styleFile = getStyleFromBasePath(styleName, cfroot + REL_STYLE_DIR);
            if (styleFile != null) {
                try {
                    return readDefaultServerStyle(styleFile);
                } catch (FileNotFoundException fne) {
                    throw new ChartTag.UnknownStyleFileException(styleName);
                }
            } else {
                // Reached when the name resolves outside the server styles folder, for example
                // "../x".
                throw new ChartTag.UnknownStyleFileException(styleName);
            }
        } else { // defaultStyle as input
            // Only the default name is looked up, and only in the server styles folder.
            String cfroot = getCFRoot();
            styleFile = getStyleFromBasePath(defaultStyleName, cfroot + REL_STYLE_DIR);
            if (styleFile != null) {
                try {
                    return readDefaultServerStyle(styleFile);
                } catch (FileNotFoundException fne) {
                    throw new ChartTag.UnknownStyleFileException(defaultStyleName);
                }
            }
        }

        return BASE_STYLE_CONTENT;
    }

    /**
     * "\r\n" is removed before "\n"; in the other order a Windows line end would leave a stray
     * "\r". A lone "\r" is kept.
     */
    private static String readFileContent(File styleFile) throws FileNotFoundException {
        String style = IOUtils.toString(new FileReader(styleFile));
        // Store the styles in a single line.
        if (style != null) {
            style = style.replaceAll("\r\n", "");
            style = style.replaceAll("\n", "");
        }

        return style;
    }

    private static String readDefaultServerStyle(String styleFile) throws FileNotFoundException {
        String style = null;
        try {
            // The read runs with this code's own permissions, since the file sits under the server
            // root. The action can throw only FileNotFoundException, which is unwrapped and
            // rethrown.
            style = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                @Override
                public String run() throws FileNotFoundException {
                    return IOUtils.toString(new FileReader(styleFile));
                }

            });
        } catch (PrivilegedActionException paex) {
            if (paex.getException() instanceof FileNotFoundException) {
                throw (FileNotFoundException) paex.getException();
            }
        }
        style = style.replaceAll("\r\n", "");
        // Store the styles in a single line.
        style = style.replaceAll("\n", "");
        return style;
    }

    private static String readFileContent(String styleFile) throws FileNotFoundException {
        return readFileContent(new File(styleFile));

    }

    /**
     * The trailing separator is added so that appending REL_STYLE_DIR gives a valid path.
     */
    private static String getCFRoot() {
        RuntimeService rtm = ServiceFactory.getRuntimeService();
        String rootDir = rtm.getRootDir();
        if (!rootDir.endsWith(File.separator)) {
            rootDir = rootDir + File.separator;
        }

        return rootDir;
    }

    /**
     * Reads the style named "default" from the server styles folder, with privileges; a missing
     * file becomes UnknownStyleFileException.
     */
    static String readDefaultXDStyles() {
        String style = null;
        final String styleFileStr = getDefaultChartingStylesDir()
                + File.separator + DEFAULT_XD_STYLE;
        try {
            style = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                @Override
                public String run() throws FileNotFoundException {
                    return readFileContent(styleFileStr);
                }

            });
        } catch (PrivilegedActionException paex) {
            if (paex.getException() instanceof FileNotFoundException) {
                throw new ChartTag.UnknownStyleFileException(DEFAULT_XD_STYLE);
            }
        }
        return style;
    }

    static String getDefaultChartingStylesDir() {
        return getCFRoot() + REL_STYLE_DIR;
    }

    /**
     * One leading "/" or "\" is stripped, so "/dark" with base "/cf/charting/styles/" gives
     * "/cf/charting/styles/dark". It returns null for a null name or for a path whose canonical
     * form leaves the base.
     */
    private String getStyleFromBasePath(String stylePath, String basePath) {
        if (stylePath == null) {
            return null;
        }
        if (stylePath.startsWith("/") || stylePath.startsWith("\\")) {
            stylePath = stylePath.substring(1);
        }
        String styleFile = basePath + stylePath;
        if (!isInsideBase(new File(styleFile), basePath)) {
            return null;
        }
        return styleFile;
    }

    /**
     * Both paths are made canonical, so ".." steps and links are resolved before comparing. The
     * separator on the prefix stops base "/a/styles" from accepting "/a/styles2". A null base
     * means the current directory, and any IOException counts as outside.
     */
    private static boolean isInsideBase(File file, String basePath) {
        try {
            String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


}
