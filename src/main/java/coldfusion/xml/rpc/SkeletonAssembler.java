package coldfusion.xml.rpc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

/**
 * Generates the bytes of a component's skeleton class and of its BeanInfo class. Not written yet:
 * both throw UnsupportedOperationException.
 */
public class SkeletonAssembler {

    public byte[] assemble(TemplateProxy proxy, NeoPageContext pageContext) {
        throw new UnsupportedOperationException(proxy.getCfcFullyQualifiedName());
    }

    public byte[] assembleBeanInfo(TemplateProxy proxy, NeoPageContext pageContext) {
        throw new UnsupportedOperationException(proxy.getCfcFullyQualifiedName());
    }
}
