package coldfusion.orm.search.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The search metadata of one persistent entity, built from its properties' attributes: name,
 * fieldtype ("id", a column by default, or a to-one relation), indexable, indexTokenize,
 * indexStore, indexBoost, indexFieldName and ormtype. The ID properties are always indexed and
 * stored, so that a hit can load its entity; other properties only when indexable.
 */
public class CFCSearchMetadata {

	private final String language;
	private final List<IndexableField> idFields = new ArrayList<IndexableField>();
	private final List<IndexableField> fields = new ArrayList<IndexableField>();
	private final List<IndexableRelationField> relationFields = new ArrayList<IndexableRelationField>();

	/**
	 * @param language the entity's index language, English when null
	 * @param properties one attribute map per property, keys without regard to case (a Struct)
	 */
	public CFCSearchMetadata(String language, List<Map> properties) {
		this.language = language == null ? "English" : language;
		for (Map property : properties) {
			String fieldType = String.valueOf(property.get("fieldtype"));
			boolean id = fieldType.equalsIgnoreCase("id");
			if (!id && !isTrue(property.get("indexable")))
				continue;
			boolean relation = fieldType.equalsIgnoreCase("many-to-one") || fieldType.equalsIgnoreCase("one-to-one");
			IndexableField field = relation ? new IndexableRelationField() : new IndexableField();
			String name = (String) property.get("name");
			Object indexFieldName = property.get("indexFieldName");
			field.setName(name);
			field.setIndexFieldName(indexFieldName == null ? name : (String) indexFieldName);
			if (property.get("indexTokenize") != null)
				field.setIndextokenize(isTrue(property.get("indexTokenize")));
			field.setIndexStore(id ? "yes" : String.valueOf(property.get("indexStore")));
			if (property.get("indexBoost") != null)
				field.setBoost(Float.parseFloat(property.get("indexBoost").toString()));
			field.setType((String) property.get("ormtype"));
			if (relation)
				relationFields.add((IndexableRelationField) field);
			else
				(id ? idFields : fields).add(field);
		}
	}

	private static boolean isTrue(Object value) {
		String s = String.valueOf(value);
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
	}

	public String getLanguage() {
		return language;
	}

	public List<IndexableField> getIndexableIDFields() {
		return idFields;
	}

	/**
	 * The indexable fields other than the IDs and relations.
	 */
	public List<IndexableField> getIndexableFields() {
		return fields;
	}

	public List<IndexableRelationField> getIndexableRelationFields() {
		return relationFields;
	}

	/**
	 * An ID or indexable field by its index name, or null.
	 */
	public IndexableField getIndexableField(String indexFieldName) {
		List<IndexableField> all = new ArrayList<IndexableField>(idFields);
		all.addAll(fields);
		for (IndexableField field : all) {
			if (field.getIndexFieldName().equals(indexFieldName))
				return field;
		}
		return null;
	}

	public boolean isFieldIndexable(String indexFieldName) {
		return getIndexableField(indexFieldName) != null;
	}

	public boolean isFieldStorable(String indexFieldName) {
		IndexableField field = getIndexableField(indexFieldName);
		return field != null && field.isIndexStorable();
	}
}
