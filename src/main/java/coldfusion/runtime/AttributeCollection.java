package coldfusion.runtime;

/**
 * The attributes of a component or a function (its metadata): a Struct of names, which may be
 * given as Strings or Keys, to values.
 */
public class AttributeCollection extends Struct {

    private static final long serialVersionUID = 1L;

    /**
     * @param pairs names and values in turn, such as "ACCESS", "remote", "RETURNTYPE", "string"
     */
    public AttributeCollection(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            put(pairs[i], pairs[i + 1]);
    }
}
