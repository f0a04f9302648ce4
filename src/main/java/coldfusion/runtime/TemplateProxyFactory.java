package coldfusion.runtime;

import coldfusion.server.ServiceFactory;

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
     * A new instance of the component of a dotted name, such as api.Hello for /api/Hello.cfc.
     */
    public static TemplateProxy resolveName(String name, NeoPageContext pageContext) {
        File file = ServiceFactory.getRuntimeService().resolveTemplatePath('/' + name.replace('.', '/') + ".cfc");
        return resolveFile(pageContext, file);
    }
}
