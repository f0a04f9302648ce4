package coldfusion.runtime;

import java.io.File;
import java.io.IOException;

/**
 * Finds the class that stands in for a component's compiled form (see CFComponent): the class of
 * a .cfc file is named by the file's path under the root it was resolved from, so that
 * &lt;root&gt;/api/Hello.cfc is class api.Hello, and is loaded through the thread's context
 * class loader.
 */
public final class TemplateClassLoader {

    private TemplateClassLoader() {
    }

    /**
     * The name of the class of a .cfc file under the root; a file outside the root gives
     * NoSuchTemplateException.
     */
    public static String getClassName(File root, File cfc) {
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            String path = cfc.getCanonicalPath();
            if (!path.startsWith(rootPath) || !path.endsWith(".cfc"))
                throw new CfJspPage.NoSuchTemplateException(cfc.getPath());
            return path.substring(rootPath.length(), path.length() - 4).replace(File.separatorChar, '.');
        } catch (IOException e) {
            throw new CfJspPage.NoSuchTemplateException(cfc.getPath(), e);
        }
    }

    /**
     * Whether classes generated for components are also saved as files: they are kept in memory
     * only.
     */
    public static boolean getSaveClasses() {
        return false;
    }

    /**
     * A new instance of the component class of the given name; what its constructor throws goes
     * to the caller.
     */
    public static CFComponent newInstance(String className) {
        try {
            return (CFComponent) Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
        } catch (ClassNotFoundException e) {
            throw new CfJspPage.NoSuchTemplateException(className, e);
        } catch (InstantiationException e) {
            throw new CfJspPage.NoSuchTemplateException(className, e);
        } catch (IllegalAccessException e) {
            throw new CfJspPage.NoSuchTemplateException(className, e);
        }
    }
}
