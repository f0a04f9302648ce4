package coldfusion.xml.rpc;

import coldfusion.runtime.TemplateProxy;
import coldfusion.util.FastHashtable;

/**
 * A Java class generated for a component (its skeleton): each instance stands for one instance of
 * the component.
 */
public interface CFComponentSkeleton {

    /** The component instance the skeleton stands for. */
    TemplateProxy __getTemplateProxy();

    /** The component's properties, by name. */
    FastHashtable __getProps();
}
