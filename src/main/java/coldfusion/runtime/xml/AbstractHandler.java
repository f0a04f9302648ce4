/*
 * Base for the XML type handlers, keeping the registry that subclasses use to look up handlers for
 * nested values.
 */
package coldfusion.runtime.xml;

public abstract class AbstractHandler implements Handler {
	protected Registry registry = null;

	public AbstractHandler(Registry registry) {
		this.registry = registry;
	}
}
