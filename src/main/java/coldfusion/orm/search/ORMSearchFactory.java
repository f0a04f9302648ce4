package coldfusion.orm.search;

import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.util.CaseInsensitiveMap;

import java.util.Map;

/**
 * The search metadata of the indexable entities, by entity name, and the search settings.
 */
public class ORMSearchFactory {

	private final Map<String, CFCSearchMetadata> metadata = new CaseInsensitiveMap<CFCSearchMetadata>();
	private final ORMSearchSettings settings = new ORMSearchSettings();

	/**
	 * Registers an entity the ORM layer found indexable.
	 */
	public void addEntity(String entityName, CFCSearchMetadata smd) {
		metadata.put(entityName, smd);
	}

	public CFCSearchMetadata getCFCSearchMetadata(String entityName) {
		return metadata.get(entityName);
	}

	/**
	 * The metadata of an entity a relation refers to.
	 */
	public CFCSearchMetadata getSearchMetadataForReferredCFC(String entityName) {
		return metadata.get(entityName);
	}

	/**
	 * The entity name of a component; a persistent component here bears its entity's name.
	 */
	public String getEntityName(String cfcName) {
		return cfcName;
	}

	public ORMSearchSettings getSearchSettings() {
		return settings;
	}
}
