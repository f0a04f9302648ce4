package coldfusion.runtime;

import java.io.File;

/**
 * The metadata of components.
 */
public class MetadataUtils {

    /**
     * The metadata of the component of a .cfc file (see TemplateProxy.getMetadata).
     *
     * @param path the file's path as the caller named it
     */
    public static AttributeCollection getComponentMetadata(File file, NeoPageContext pageContext, String path) {
        return TemplateProxyFactory.resolveFile(pageContext, file).getMetadata();
    }
}
