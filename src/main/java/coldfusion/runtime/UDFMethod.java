package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.Map;

/**
 * A function of a component: its metadata and its body. The metadata holds NAME, ACCESS
 * ("public" unless given), PARAMETERS (an array of AttributeCollections with NAME and any other
 * attribute, such as TYPE, REQUIRED or RESTARGSOURCE; none unless given) and any other attribute
 * given, such as RETURNTYPE, HTTPMETHOD or RESTPATH. The body is Java: see CFComponent.
 */
public abstract class UDFMethod {

    private final AttributeCollection metadata = new AttributeCollection("ACCESS", "public", "PARAMETERS", new Object[0]);

    /**
     * @param attributes names and values in turn, such as "ACCESS", "remote"
     */
    protected UDFMethod(String name, Object... attributes) {
        metadata.putAll(new AttributeCollection(attributes));
        metadata.put(Key.NAME, name);
    }

    public String getName() {
        return (String) metadata.get(Key.NAME);
    }

    public AttributeCollection getMetadata() {
        return metadata;
    }

    /**
     * The function's body.
     *
     * @param arguments the call's arguments by parameter name (a Struct)
     * @param pageContext the page context of the calling request; null outside a request
     * @return the function's result; null when it returns nothing
     */
    public abstract Object invoke(Map arguments, NeoPageContext pageContext) throws Throwable;
}
