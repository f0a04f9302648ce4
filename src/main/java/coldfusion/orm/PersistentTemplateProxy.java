package coldfusion.orm;

import coldfusion.runtime.Struct;

/**
 * A plain stand-in for the absent ORM layer: a persistent entity, its name and its property
 * values (Java values, or another PersistentTemplateProxy for a to-one relation).
 */
public class PersistentTemplateProxy {

	private final String name;
	private final Struct properties = new Struct();

	public PersistentTemplateProxy(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void setProperty(String propertyName, Object value) {
		properties.put(propertyName, value);
	}
}
