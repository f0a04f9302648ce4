package coldfusion.orm.search.lucene;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.core.IndexableRelationField;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;

/**
 * Builds the Lucene Document for one entity instance. The document is built on the first
 * getDocument call and reused after that.
 */
public class DocumentBuilder {

	private String entityName;
	private PersistentTemplateProxy entity;
	private Document document;
	
	private static final String LUCENE_DOC_ID_NAME = "ORM_SEARCH_ID";
	private static final String DOT = ".";
	 
	public DocumentBuilder(String entityName, PersistentTemplateProxy entity){
		this.entityName = entityName;
		this.entity = entity;
	}
	
	public Document getDocument(){
		if(document == null)
			buildDocument();
		return document;
	}
	
	/**
	 * A term on the ORM_SEARCH_ID field holding the same joined ID value that buildDocument
	 * writes into the document.
	 */
	public Term getDocumentIndexTerm(){
		return new Term(LUCENE_DOC_ID_NAME, evaluateLuceneDocIdValue());
	}
	
	/**
	 * ID fields are added first and outside the try, so a null ID value keeps its own
	 * indexingFailedForInvalidPK message. Any failure inside the try is reported as
	 * DocumentCreationfailed.
	 */
	private void buildDocument(){
		
		document = new Document();
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);	
		Field inBuiltLuceneID;
		Fieldable field;
		List<IndexableField> columns = smd.getIndexableIDFields();
		
		for(IndexableField column : columns){
			field = createLuceneField(column);
			if(field == null)
				throw new ORMSearchException(RB.getString(this,"indexingFailedForInvalidPK", column.getName()));
			document.add(field);
		}
		
		try {
			columns = smd.getIndexableFields();
						
			for(IndexableField column : columns){
				field = createLuceneField(column);
				 // Properties with a null value are left out of the document.
				 if(field != null)
					 document.add(field); 
			}
		
			// Stored and not analyzed, so update and delete match it as one raw term. Its value is
			// the ID values joined, as built by evaluateLuceneDocIdValue.
			inBuiltLuceneID = new Field(LUCENE_DOC_ID_NAME, evaluateLuceneDocIdValue(), Field.Store.YES, Field.Index.NOT_ANALYZED);
			document.add(inBuiltLuceneID);
			
			List<IndexableRelationField> relationColumns = smd.getIndexableRelationFields();
			
			if(relationColumns != null) {
				for(IndexableRelationField column : relationColumns)
					buildDocumentForMappedEntity(column, document);
			}
		} catch (Exception e) {
			throw new ORMSearchException(RB.getString(this,"DocumentCreationfailed", entityName));
		}
	}
	
	/**
	 * Adds the fields of the related entity to the document, prefixed with the relation field name
	 * @param mappedField
	 * @param document
	 */
	private void buildDocumentForMappedEntity(IndexableRelationField mappedField, Document document){
		
		// Fields of the related entity are named prefix.field. For example, relation field
		// "author" with indexed field "name" gives "author.name". A null relation adds nothing.
		String fieldName = mappedField.getIndexFieldName();
		PersistentTemplateProxy mappedEntity = (PersistentTemplateProxy)entity.getProperty(mappedField.getName() );
		
		if(mappedEntity != null ) {
			String targetEntityName =  ORMSearchManager.getCurrentSearchFactory().getEntityName(mappedEntity.getName());
			CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getSearchMetadataForReferredCFC(targetEntityName);
			
			List<IndexableField> columns = smd.getIndexableIDFields();
			Fieldable field;
			
			for(IndexableField column : columns){
				field = createLuceneFieldForMappedEntity(mappedEntity, fieldName, column);				 
				// An ID not yet assigned is left out, as other null values are.
				if(field != null)
					document.add(field);
			}
			
			columns = smd.getIndexableFields();
			for(IndexableField column : columns){
				field = createLuceneFieldForMappedEntity(mappedEntity, fieldName, column);
				
				if(field != null)
					document.add(field); 
			}	
		}
	}
	
	/**
	 * Creates a lucene field for the specified IndexableField
	 * @param column
	 * @return the field, or null if the property value is null
 	 */
	private Fieldable createLuceneField(IndexableField column){
		Fieldable field = null;
		String propertyName = column.getName();
		Object objValue =  entity.getProperty(propertyName);
		
		
		if(objValue != null){
			field = getField(column, column.getIndexFieldName(), objValue);
			field.setBoost(column.getBoost());
		}
		
		return field;
	}
	
	/**
	 * Creates a Lucene Field based on the object type and column
	 */
	private Fieldable getField(IndexableField column, String fieldName, Object objValue) {
		Fieldable luceneField = null ;
    	// Integer, Double, Float, Long, Short and Byte become NumericFields, indexed according to
    	// isIndexable only. Short and Byte are widened to int. Every other type becomes a text
    	// Field.
    	if(objValue instanceof Integer){
    		luceneField = new NumericField(fieldName, parseStore(column), column.isIndexable());
    		((NumericField)luceneField).setIntValue(((Integer)objValue).intValue() );
    	}
    	else if(objValue instanceof Double){
    		luceneField = new NumericField(fieldName, parseStore(column), column.isIndexable());
    		((NumericField)luceneField).setDoubleValue(((Double)objValue).doubleValue() );
    	}
    	else if(objValue instanceof Float){
    		luceneField = new NumericField(fieldName, parseStore(column), column.isIndexable()); 
    		((NumericField)luceneField).setFloatValue(((Float)objValue).floatValue() );
    	}
    	else if(objValue instanceof Long){
    		luceneField = new NumericField(fieldName, parseStore(column), column.isIndexable());
    		((NumericField)luceneField).setLongValue(((Long)objValue).longValue() );
    	}
    	else if(objValue instanceof Short || objValue instanceof Byte){
    		luceneField = new NumericField(fieldName, parseStore(column), column.isIndexable());
    		((NumericField)luceneField).setIntValue(((Number)objValue).intValue() );
    	}
    	else{
    		 // Dates are always NOT_ANALYZED so that the date string stays a single term, whatever
    		 // the tokenize setting is.
    		 luceneField = new Field(fieldName, getFieldValue(objValue), parseStore(column), (objValue instanceof Date) ? Field.Index.NOT_ANALYZED : parseIndex(column) );	    	 
    	}
    	return luceneField;
	}
	
	/**
	 * creates field value, uses the date string if its a date else uses the Cast._String() conversion
	 * @param objValue
	 * @return the field value
	 */
	private String getFieldValue(Object objValue) {
		String value = null;
		if(objValue instanceof Date)
			value =  DateTools.dateToString((Date) objValue, DateTools.Resolution.SECOND);
		else
			value =  Cast._String(objValue);
		return value;
	}

	/**
	 * This creates field for the indexable column specified for the mapped entity(CFC). 
	 * @param mappedEntity
	 * @param prefix
	 * @param column
	 * @return the field, or null if the property value is null
	 */
	private Fieldable createLuceneFieldForMappedEntity(PersistentTemplateProxy mappedEntity, String prefix, IndexableField column){
		Fieldable field = null;
		String propertyName = column.getName();
		Object objValue =  mappedEntity.getProperty(propertyName); 
		
		
		if(objValue != null){  
			field = getField(column, prefix+DOT+column.getIndexFieldName(), objValue);
			field.setBoost(column.getBoost());
		}
		
		return field;		
	}
	 
	/**
	 * Constructs the value for LUCENE_DOC_ID_NAME field
	 * @return the id values, each followed by a separator, so that (1,23) and (12,3) differ
	 */
	private String evaluateLuceneDocIdValue(){
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
		String value = "";
		
		List<IndexableField> columns = smd.getIndexableIDFields();
		
		for(IndexableField column : columns){
			Object objValue = entity.getProperty(column.getName() );
			if(objValue != null)
				value += Cast._String(objValue) + "\u0000";
		}
		
		return value;		
	}
	
	private Field.Index parseIndex(IndexableField field){
		
		// A field that is not indexable gives NO. Otherwise a tokenized field gives ANALYZED and a
		// non-tokenized one gives NOT_ANALYZED.
		return (field.isIndexable()) ? (field.isIndextokenize() == true ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED ) : Field.Index.NO;
	}
	  
	private Field.Store parseStore(IndexableField field){
		
		return (field.isIndexStorable()) ? Field.Store.YES : Field.Store.NO;
	}
}
