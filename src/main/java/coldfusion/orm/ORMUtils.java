package coldfusion.orm;

import coldfusion.runtime.Cast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the absent ORM layer: the entities are kept in memory.
 */
public class ORMUtils {

	private static final List<PersistentTemplateProxy> entities = new ArrayList<PersistentTemplateProxy>();

	public static synchronized void entitySave(PersistentTemplateProxy entity) {
		if (!entities.contains(entity))
			entities.add(entity);
	}

	/**
	 * The entity whose properties hold the given primary key values, compared as text, or null;
	 * one entity at most, as with unique.
	 */
	public static synchronized Object entityLoad(String entityName, Map pk, boolean unique) {
		for (PersistentTemplateProxy entity : entities) {
			boolean found = entity.getName().equalsIgnoreCase(entityName);
			for (Iterator it = pk.entrySet().iterator(); found && it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				found = Cast._String(entity.getProperty((String) e.getKey())).equals(e.getValue());
			}
			if (found)
				return entity;
		}
		return null;
	}
}
