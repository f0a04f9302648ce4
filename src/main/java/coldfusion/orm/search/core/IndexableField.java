/*
 * Describes one entity property for the search index: its property name, its Lucene field name,
 * and its flags for indexing, tokenizing, storing and boost. setIndexStore turns the raw store
 * setting into the storable and compressed flags. getSearchableFieldType turns the type name into
 * a Lucene sort type code through a shared static table.
 */
package coldfusion.orm.search.core;

import java.util.HashMap;

import org.apache.lucene.search.SortField;

public class IndexableField {
	
	/**
	 * Filled once by the static block below and read by every instance; keys are matched exactly,
	 * so "Integer" is not found and sorts as a string.
	 */
	private static HashMap<String, Integer> sortFieldTypeMap = new HashMap<String, Integer>(); 
	
	private String STORE_COMPRESSED = "compressed";

	private String name;
	private String indexFieldName;
	private boolean indexable = true;
	/**
	 * Tokenized by default; when false, EntityWorkSpace indexes the field with the keyword
	 * analyzer.
	 */
	private boolean indextokenize = true;
	/**
	 * Only the raw setting; isIndexStorable reports the flag derived from it, not this string.
	 */
	private String indexStore = "no";
	private boolean indexStorable = false;
	private boolean storeCompressed = false;
	private String language;
	private float boost=1.0f;
	private String type;
	
	public IndexableField(){
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getIndexFieldName() {
		return indexFieldName;
	}
	public void setIndexFieldName(String indexFieldName) {
		this.indexFieldName = indexFieldName;
	}
	
	public boolean isIndexable() {
		return indexable;
	}
	
	public boolean isIndextokenize() {
		return indextokenize;
	}
	
	public void setIndextokenize(boolean indextokenize) {
		this.indextokenize = indextokenize;
	}
	
	public void setIndexStore(String indexStore) {
		this.indexStore = indexStore;
		
		// For example "YES" sets indexStorable, "Compressed" sets both flags, null clears
		// indexStorable, and any other value such as "no" leaves both flags as they were.
		parsesStore(indexStore);
	}
	
	private void parsesStore(String indexStore){
		
		if(indexStore == null){
			indexStorable = false;
		}
		else if(indexStore.equalsIgnoreCase(STORE_COMPRESSED)){
			indexStorable = true;
			storeCompressed = true;
		}
		else if(indexStore.equalsIgnoreCase("true") || indexStore.equalsIgnoreCase("yes") ){
			indexStorable = true;
		}
	}

	public boolean isIndexStorable() {
		return indexStorable;
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	public float getBoost() {
		return boost;
	}

	public void setBoost(float boost) {
		this.boost = boost;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * A null or unmapped type falls back to SortField.STRING, the code "string" maps to. Byte, int,
	 * integer and short all share one code.
	 */
	public int getSearchableFieldType(){
		
		if(this.type != null && sortFieldTypeMap.containsKey(type)){
			return sortFieldTypeMap.get(type).intValue(); 
		}
		else return SortField.STRING;
	}
	
	// values are Lucene SortField type codes
	static{
		sortFieldTypeMap.put("byte", new Integer(SortField.INT) );
		sortFieldTypeMap.put("int", new Integer(SortField.INT) );
		sortFieldTypeMap.put("integer", new Integer(SortField.INT) );
		sortFieldTypeMap.put("short", new Integer(SortField.INT) );
		sortFieldTypeMap.put("double", new Integer(SortField.DOUBLE) );
		sortFieldTypeMap.put("long", new Integer(SortField.LONG) );
		sortFieldTypeMap.put("float", new Integer(SortField.FLOAT) );
		sortFieldTypeMap.put("string", new Integer(SortField.STRING) );
		sortFieldTypeMap.put("custom", new Integer(SortField.CUSTOM) );
	}
}
