package coldfusion.runtime;

import coldfusion.server.ServiceFactory;
import coldfusion.util.Utils;

import java.io.File;

/**
 * Makes the components of .cfc files.
 */
public final class TemplateProxyFactory {

    private TemplateProxyFactory() {
    }

    /**
     * A new instance of the component of a .cfc file under the web root. The file must exist;
     * its class is found by TemplateClassLoader.
     */
    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) {
        if (!file.isFile())
            throw new CfJspPage.NoSuchTemplateException(file.getPath());
        File root = new File(ServiceFactory.getRuntimeService().getRealPath("/"));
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
     * directory of the current page (Utils.getTemplatePathBaseDir), else under the web root. A
     * name that names no file gives NoSuchTemplateException.
     */
    public static File getTemplateFile(String name, NeoPageContext pageContext) {
        String path = name.replace('.', '/') + ".cfc";
        File file = new File(Utils.getTemplatePathBaseDir(), path);
        if (!file.isFile())
            file = new File(Utils.expandPath("/" + path, pageContext));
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
}
