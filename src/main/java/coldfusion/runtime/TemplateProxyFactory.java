package coldfusion.runtime;

import coldfusion.server.ServiceFactory;
import coldfusion.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the components of .cfc files.
 */
public final class TemplateProxyFactory {

    private TemplateProxyFactory() {
    }

    /**
     * A new instance of the component of a .cfc file under the web root or under a folder of
     * getRoots, by its path under that root. The file must exist; its class is found by
     * TemplateClassLoader.
     */
    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) {
        if (!file.isFile())
            throw new CfJspPage.NoSuchTemplateException(file.getPath());
        File root = new File(ServiceFactory.getRuntimeService().getRealPath("/"));
        String path = Utils.getCanonicalPath(file.getPath());
        for (File dir : getRoots()) {
            if (path.startsWith(Utils.getCanonicalPath(dir.getPath()) + File.separator))
                root = dir;
        }
        String name = TemplateClassLoader.getClassName(root, file);
        return new TemplateProxy(TemplateClassLoader.newInstance(name), name, file);
    }

    /**
     * A new instance of the component of a dotted name (see getTemplateFile).
     */
    public static TemplateProxy resolveName(String name, NeoPageContext pageContext) {
        return resolveFile(pageContext, getTemplateFile(name, pageContext));
    }

    /**
     * The .cfc file of a dotted component name, such as "api.Hello" for api/Hello.cfc: under the
     * directory of the current page (Utils.getTemplatePathBaseDir), else under the web root or a
     * folder of getRoots (see RuntimeService.resolveTemplatePath). A name that names no file gives
     * NoSuchTemplateException.
     */
    public static File getTemplateFile(String name, NeoPageContext pageContext) {
        String path = name.replace('.', '/') + ".cfc";
        File file = new File(Utils.getTemplatePathBaseDir(), path);
        if (!file.isFile())
            file = ServiceFactory.getRuntimeService().resolveTemplatePath("/" + path);
        if (!file.isFile())
            throw new CfJspPage.NoSuchTemplateException(name);
        return file;
    }

    /**
     * The same file as getTemplateFile.
     */
    public static File getResolvedFile(String name, NeoPageContext pageContext) {
        return getTemplateFile(name, pageContext);
    }

    /**
     * The folders besides the web root that components are resolved from, by their owner (such
     * as a started REST application).
     */
    private static final Map<Object, File[]> roots = new ConcurrentHashMap<Object, File[]>();

    /**
     * Sets the folders of an owner; null removes them.
     */
    public static void setRoots(Object owner, File[] dirs) {
        if (dirs == null)
            roots.remove(owner);
        else
            roots.put(owner, dirs);
    }

    public static List<File> getRoots() {
        List<File> all = new ArrayList<File>();
        for (File[] dirs : roots.values())
            all.addAll(Arrays.asList(dirs));
        return all;
    }
}
