package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of a component's class. The CFML compiler is absent, so a component's class is written in
 * Java and stands in for the compiler's output of its .cfc file, which must exist but is not
 * read (TemplateClassLoader maps the file to its class):
 * <ul>
 * <li>its functions are its fields of type UDFMethod, whose bodies may use the instance;</li>
 * <li>its attributes are given by the Attributes annotation;</li>
 * <li>its constructor is the component's body outside its functions: it sets the values of the
 * this-scope and the variables-scope;</li>
 * <li>a component that extends another extends that one's class.</li>
 * </ul>
 * Each such class says at its top which .cfc file it stands in for.
 */
public abstract class CFComponent {

    /**
     * The component's attributes, names and values in turn, such as {"rest", "true"}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Attributes {
        String[] value();
    }

    /** the values the component's users see */
    protected final Struct thisScope = new Struct();

    /** the component's own values */
    protected final Struct variables = new Struct();

    public Struct getThisScope() {
        return thisScope;
    }

    public Struct getVariables() {
        return variables;
    }
}
