/*
 * Runs a user's search text against one entity's Lucene index and turns the hits into nested
 * result maps. A caller builds it with the query text, an optional field list and an option map,
 * then must call executeQuery before getResult or getOfflineResult, because executeQuery stores
 * the workspace and the QueryResult that both read. Query building parses the text, rewrites text
 * ranges on numeric fields into numeric ranges, and resolves an optional sort field. QueryResult
 * holds the searcher and the fetched top hits and widens the hit window on demand. getResult loads
 * ORM entities through EntityLoader by their stored key fields, while getOfflineResult returns
 * stored field values directly; both add highlighted fragments and the hit score.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.ORMUtils;
import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.lucene.HighlighterUtil;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;

public class SearchQueryExecutor {
	
	
	/**
	 * Size of the first hit window; QueryResult searches again with a larger window when a later
	 * hit is requested.
	 */
	private final static int RESULT_RETRIEVAL_SIZE = 50;
	private String userQuery;
	private List<String> fieldsTobeQueried;
	/**
	 * Values are read as Strings under the keys sort, offSet, maxResults, maxCharForContext,
	 * maxBestMatch, contextHighlightBegin and contextHighlightEnd.
	 */
	private Map options;
	private String luceneQueryString;
	private QueryResult queryResult;
	private int resultSize = RESULT_RETRIEVAL_SIZE;
	private EntityWorkSpace entityWorkSpace;
	private static final String OR_STRING = " OR ";
	/**
	 * Shared by every executor; it keeps no state of its own, so all inputs arrive as arguments to
	 * load.
	 */
	private static EntityLoader entityLoader = new EntityLoader();
	
	public static final String MAX_RESULT_COUNT = "MaxTotalCount";
	public static final String DATA = "DATA";

	public SearchQueryExecutor(String userQuery ,List<String> fieldsTobeQueried, Map options) {		
		this.userQuery = userQuery;
		this.fieldsTobeQueried = fieldsTobeQueried;		
		this.options = options;
		
	}
	
	/**
	 * The QueryResult constructor runs the search at once, so parse, non-indexable field and
	 * invalid sort errors all surface from this call as ORMSearchException.
	 */
	public QueryResult executeQuery(EntityWorkSpace workSpace) throws IOException 
	{		
		entityWorkSpace = workSpace;
		Query query = buildLuceneQuery(workSpace);
		IndexSearcher searcher = new IndexSearcher(workSpace.getIndexReader());
		Sort sort = parseSortOption(workSpace);
		queryResult = new QueryResult(searcher, query, options, sort, resultSize);
		return queryResult;
	}
	
	/**
	 * With a field list, every listed field must be indexable and MultiFieldQueryParser spreads
	 * each term over all of them; without one, the parser gets no default field and the text is
	 * left unrewritten.
	 */
	private Query buildLuceneQuery(EntityWorkSpace workSpace) {
		QueryParser queryParser;
		if (fieldsTobeQueried != null && fieldsTobeQueried.size() > 0){
			//Validate which properties are queryable.
			CFCSearchMetadata smd = workSpace.getSearchMetadata();
			for (String indexableField : fieldsTobeQueried) {
				if (!smd.isFieldIndexable(indexableField))
					throw new ORMSearchException(RB.getString(this, "nonIndexableField", indexableField));			
			}
			
			queryParser  = new MultiFieldQueryParser(ORMSearchManager.VERSION_LECENE, fieldsTobeQueried.toArray(new String[1]), workSpace.getFieldSpecificAnalyzer());
			// Examples: red car becomes "red car" as a phrase; car* becomes (car* OR "car*") so
			// both the wildcard and the literal match; car stays as is. The userQuery field itself
			// is overwritten, so later parse error messages show the rewritten text.
			if (!userQuery.startsWith("\"") ){
				//Making phrase query if the query is not already a phrase query
				if (userQuery.indexOf(" ") > 0)
					userQuery = "\"" + userQuery + "\"" ;
				else if (userQuery.endsWith("*"))
					userQuery = "(" + userQuery + OR_STRING + "\"" + userQuery + "\")";
			}
		}
		else 
			queryParser = new QueryParser(ORMSearchManager.VERSION_LECENE, null, workSpace.getFieldSpecificAnalyzer());
	
		try {
			Query query = queryParser.parse(this.userQuery);
			// QueryParser turns a range like price:[9 TO 10] into a text range where "9" sorts
			// after "10"; the rewrite below makes such ranges compare as numbers.
			return processRangeQuery(workSpace, query);
		} catch (ParseException e) {
			throw new ORMSearchException(RB.getString(this, "luceneQueryParseFailed", userQuery), e);
		}
	}
	
	/**
	 * A top-level TermRangeQuery is converted directly; a BooleanQuery is rebuilt clause by
	 * clause, keeping its coord setting, boost and each clause's occur, and nested BooleanQuery
	 * clauses are handled recursively. An empty BooleanQuery and every other query type come back
	 * unchanged.
	 */
	private Query processRangeQuery(EntityWorkSpace workSpace, Query query)
	{
		if ( query instanceof TermRangeQuery) {
			query = getNumericRangeQuery(workSpace, (TermRangeQuery)query);			
		}
		else if (query instanceof BooleanQuery ){
			BooleanClause[] clauses = ((BooleanQuery)query).getClauses();
			if (clauses.length > 0) {
				BooleanQuery  newQuery = new BooleanQuery(((BooleanQuery)query).isCoordDisabled());
				newQuery.setBoost(query.getBoost());
				for (BooleanClause clause : clauses) {
					if (clause.getQuery() instanceof TermRangeQuery){
						Query rangeQuery = getNumericRangeQuery(workSpace, (TermRangeQuery)clause.getQuery());
						// getNumericRangeQuery returns the original range when the field type is
						// not numeric, so that case keeps the clause untouched.
						if (rangeQuery instanceof NumericRangeQuery){// its valid numeric range query
							newQuery.add(rangeQuery, clause.getOccur());
						}
						else {// assume it is regular query
							newQuery.add(clause);
						}
					}
					else if (clause.getQuery() instanceof BooleanQuery ) {
						newQuery.add(processRangeQuery(workSpace, clause.getQuery()), clause.getOccur());						
					}
					else
						newQuery.add(clause);
					}
				query = newQuery;				
			}
		}
		return query;
	}
	
	/**
	 * The field must be indexable, and its searchable type, compared against SortField constants,
	 * picks the numeric form: INT, SHORT and BYTE share the int range. Example: price:[10 TO 20]
	 * on an INT field becomes newIntRange("price", 10, 20, true, true). Bounds must parse as that
	 * type; the parse calls throw otherwise and nothing here catches it. Any other type returns
	 * the query as given.
	 */
	private Query getNumericRangeQuery (EntityWorkSpace workSpace, TermRangeQuery query) {		
		CFCSearchMetadata smd = workSpace.getSearchMetadata();
		String fieldName = query.getField();
		if (!smd.isFieldIndexable(fieldName))
			throw new ORMSearchException(RB.getString(this, "nonIndexableField", fieldName));			
		
		int type = smd.getIndexableField(fieldName).getSearchableFieldType();
		String lowerTerm = query.getLowerTerm();
		String upperTerm = query.getUpperTerm();
		boolean minInclusive = query.includesLower();
		boolean maxInclusive = query.includesUpper();
		NumericRangeQuery<?> nmQuery = null;
		
		switch (type) {
		case SortField.INT:
		case SortField.SHORT:
		case SortField.BYTE: 			
			 nmQuery  = NumericRangeQuery.newIntRange(fieldName, 
					 									Integer.parseInt(lowerTerm), 
					 									Integer.parseInt(upperTerm), minInclusive, maxInclusive);
			break;
		case SortField.LONG:
			nmQuery  = NumericRangeQuery.newLongRange(fieldName, 
												Long.parseLong(lowerTerm), 
												Long.parseLong(upperTerm), minInclusive, maxInclusive);
			break;
		case SortField.FLOAT:
			nmQuery  = NumericRangeQuery.newFloatRange(fieldName, 
					Float.parseFloat(lowerTerm), 
					Float.parseFloat(upperTerm), minInclusive, maxInclusive);
			break;
		case SortField.DOUBLE:
			nmQuery  = NumericRangeQuery.newDoubleRange(fieldName, 
					Double.parseDouble(lowerTerm), 
					Double.parseDouble(upperTerm), minInclusive, maxInclusive);
			break;
		default:
			break;
		}			
		if (nmQuery != null ) {
			// The boost is carried over so the rewrite keeps the clause's weight in scoring.
			nmQuery.setBoost(query.getBoost());
			return nmQuery;
		}
		return query;
	}
	
	
	/**
	 * Construct the Sort object from search options
	 */
	private Sort parseSortOption(EntityWorkSpace workSpace)
	{
		Sort sort = null;
		String sortStringValue = (String)options.get("sort");
		// A null sort leaves QueryResult ranking by relevance; a named field must exist in the
		// metadata and be untokenized.
		if (sortStringValue != null){
			IndexableField  indexableField = workSpace.getSearchMetadata().getIndexableField(sortStringValue);
			if (indexableField == null || indexableField.isIndextokenize() ) // sorting on tokenized fields is not allowed
				throw new ORMSearchException(RB.getString(this, "invalidSortField", sortStringValue));
			
			// STRING is used unless the field has a type and its searchable type differs from
			// java.sql.Types.NULL; e.g. a field whose searchable type is SortField.INT sorts
			// numerically.
			int type = SortField.STRING;
			if (indexableField.getType() != null ) {
				int fieldType = indexableField.getSearchableFieldType();
				if (fieldType != java.sql.Types.NULL)
					type = fieldType;
			}

			sort = new Sort(new SortField(sortStringValue, type));			
		}				
		return sort;
	}
	
	/**
	 * Depends on executeQuery having set entityWorkSpace and queryResult.
	 */
	public Map getResult() 
	{	
		return entityLoader.load(entityWorkSpace, queryResult);
	}
	
	//Return Map Similar to getResult but here Map contained fix number of Structs having many key/value
	public Map getOfflineResult(List<String> fieldsTobeSelected )
	{
		// Metadata comes from the current search factory by entity name, and each selected field
		// must be storable, since only stored values can be read back from a document.
		String entityName = entityWorkSpace.getEntityName();
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
		
		//Validate which properties are selectable. Only storable fields are selectable
		for (String fieldName  : fieldsTobeSelected) {
			if (!smd.isFieldStorable(fieldName))
				throw new ORMSearchException(RB.getString(this, "nonStorableField", fieldName));					
		}
		
		int firstResultIndex = getNumericValueFromMap(queryResult.options, "offSet", 0);
		//with proper setting for firstResult only maxResults will be loaded. 		  
		//checking on the size to make sure desired number of records are there		
		int resultCount = queryResult.totalHits - firstResultIndex;
		int maxResults = getNumericValueFromMap(queryResult.options, "maxResults", resultCount);
		resultCount = (maxResults < resultCount)?maxResults : resultCount;
		
		//top most Struct having MaxTotalHit and DATA
		Struct result = new Struct(2);
		result.put(MAX_RESULT_COUNT, new Integer(queryResult.totalHits));

		List<Struct> entityDataList = new ArrayList<Struct>(queryResult.totalHits);
		result.put(DATA, entityDataList);
			
		for (int i = firstResultIndex; resultCount > 0 ; i++, resultCount--)
		{
			try {
				// doc(i) must come before getDocScore(i): doc widens the hit window when i is past
				// it, while getDocScore indexes the cached array directly.
				Document document = queryResult.doc(i);
				float docScore = queryResult.getDocScore(i);
							
				//Second level Struct containing  property value pair
				Struct struct = new Struct(fieldsTobeSelected.size());
				
				// Insertion order keeps fragments in the order the fields were selected; fields
				// with no stored value in this document are left out of both maps.
				Map<String, Object> contextMap = new LinkedHashMap<String, Object>(0);
				for (String fieldName : fieldsTobeSelected) {
					
					String fieldValue = document.get(fieldName);
					if (fieldValue == null)
						continue;
					
					struct.put(fieldName, fieldValue );
					getSearchContext(entityWorkSpace, queryResult, fieldName, fieldValue, contextMap);
				}
				//Added entity and context map to third level struct 
				Struct recordData = new Struct(2);
				recordData.put("entity", struct );
				//context map is added only if it holds any value
				if (!contextMap.isEmpty())
					recordData.put("context", contextMap);
				
				recordData.put("score", docScore);
				entityDataList.add(recordData);				
			}			
			catch (Exception e) {
				// Any failure, including an index past totalHits, is reported as
				// ResultsetParsingFailed with the cause attached.
				throw new ORMSearchException(RB.getString(this, "ResultsetParsingFailed"), e);
			}
		}
		return result;
	}
	
	/**
	 * Defaults are 100 characters per fragment and 5 fragments per field. Bold tags in the
	 * highlighted fragments are swapped for the caller's markup only when both begin and end
	 * markup are set; quoteReplacement keeps $ and \ in that markup literal. The field gets an
	 * entry only if at least one fragment was produced.
	 */
	private static void getSearchContext(EntityWorkSpace workSpace, QueryResult queryResult, String fieldName, String fieldValue, Map<String, Object> contextMap) throws IOException 
	{
		int fragmentSize = getNumericValueFromMap(queryResult.options, "maxCharForContext", 100);
		int fragmentNumber = getNumericValueFromMap(queryResult.options, "maxBestMatch", 5);
		String beginingMarkup = (String)queryResult.options.get("contextHighlightBegin");
		String endingMarkup = (String)queryResult.options.get("contextHighlightEnd");
		HighlighterUtil highlighter = new HighlighterUtil();
		String[] fragments = highlighter.getFragmentsWithHighlightedTerms(workSpace.getAnalyzer(), queryResult.getQuery(), fieldName, fieldValue, fragmentNumber, fragmentSize);

		if (fragments.length > 0) {
			if (beginingMarkup != null && endingMarkup != null ) {
				for (int i = 0; i < fragments.length; i++) {
					fragments[i] = fragments[i].replaceAll("<b>|<B>", Matcher.quoteReplacement(beginingMarkup));
					fragments[i] = fragments[i].replaceAll("</b>|</B>", Matcher.quoteReplacement(endingMarkup));
				}
			}
			
			contextMap.put(fieldName, fragments);			
		}
		
	}

	/**
	 * A null, empty or non-integer value yields the default, e.g. "25" gives 25 and "abc" gives
	 * the default; a value that is not a String fails the cast.
	 */
	private static int getNumericValueFromMap(Map map, String key, int defaultValue){
		String valueStr = (String)map.get(key);
		if (valueStr != null && valueStr.length() > 0) {
			try {
				return Integer.parseInt(valueStr);
			}
			catch(NumberFormatException e){
				return defaultValue;
			}			
		}
		return defaultValue;		
	}
	
	/**
	 * Inner class whose options and totalHits the outer class reads directly; totalHits is fixed
	 * by the first search and later wider searches do not change it.
	 */
	public class QueryResult 
	{
		private Query luceneQuery;
		private IndexSearcher searcher;
		private Map options;
		private Sort sort;
		private int totalHits;
		private TopDocs topDocs;

		public QueryResult(IndexSearcher searcher, Query preparedQuery, Map options, Sort sort, int resultSize) throws IOException 
		{
			this.luceneQuery  = preparedQuery;
			this.searcher = searcher;
			this.options = options;
			this.sort = sort;
			executeSearchCommand(resultSize);
			this.totalHits = topDocs.totalHits;
		}
		
		public Document doc(int index) throws IOException {
			return searcher.doc(docId(index));
		}
		
		/**
		 * Reads only the already fetched array, so an index beyond it fails unless scoreDoc or doc
		 * has widened the window first.
		 */
		public float getDocScore (int index) throws IOException {	
			ScoreDoc scoreDoc = topDocs.scoreDocs[index];
			return  (scoreDoc != null) ? scoreDoc.score : 0f;
		}
		
		public Document doc(int index, FieldSelector selector) throws IOException {
			return searcher.doc(docId(index), selector);
		}
		
		public int docId(int index) throws IOException {
			return scoreDoc(index).doc;
		}
		
		/**
		 * Indexes at or past totalHits are rejected; an index past the fetched hits triggers a new
		 * search for twice that many, e.g. with 50 fetched, index 50 searches for 100 and index
		 * 120 for 240.
		 */
		public ScoreDoc scoreDoc(int index) throws IOException {
			if (index >= this.totalHits )
				throw new ORMSearchException(RB.getString(this, "ResultIndexOutOfBound", index, totalHits));
			if ( index >= topDocs.scoreDocs.length) 
				executeSearchCommand(2 * index);
			
			return topDocs.scoreDocs[index];
		}

		public Query getQuery(){
			return luceneQuery;
		}

		
		private void executeSearchCommand(int size) throws IOException {
			if (sort == null)
				topDocs = searcher.search(luceneQuery, null, size);
			else {
				// Scores are tracked but not the max score, so each ScoreDoc still carries a
				// relevance score when results are ordered by a field.
				searcher.setDefaultFieldSortScoring(true, false);
				topDocs = searcher.search(luceneQuery, null, size, sort);
			}			
		}
		
	}
	
	
	/**
	 * Uses the same offset and maxResults paging as getOfflineResult, but each hit's ID field
	 * values, keyed by property name, are used to load the ORM entity, and highlighting covers
	 * every storable indexable field, keyed by index field name.
	 */
	public  static class EntityLoader{
		public  Map load(EntityWorkSpace workSpace, QueryResult queryResult) 
		{
			String entityName = workSpace.getEntityName();
			CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
					
			Struct result = new Struct(2);
			result.put(MAX_RESULT_COUNT, new Integer(queryResult.totalHits));

			List<Struct> entityDataList = new ArrayList<Struct>(queryResult.totalHits);
			result.put(DATA, entityDataList);
				

			int firstResultIndex = getNumericValueFromMap(queryResult.options, "offSet", 0);
			//with proper setting for firstResult only maxResults will be loaded. 		
			//checking on the size to make sure desired number of records are there
			int resultCount = queryResult.totalHits - firstResultIndex;
			int maxResults = getNumericValueFromMap(queryResult.options, "maxResults", resultCount);
			resultCount = (maxResults < resultCount)?maxResults : resultCount;
			
			for (int i = firstResultIndex; resultCount > 0 ; i++, resultCount--){
			
				try {
					Document document = queryResult.doc(i);
					float docScore = queryResult.getDocScore(i);
					
					//Collect the primary key values stored in the document
					Map<String , Object> pkMap = new HashMap<String , Object>();
					for(IndexableField indexableField :  smd.getIndexableIDFields()) {
						Fieldable field = document.getFieldable(indexableField.getIndexFieldName());
						if (field !=null) {
							String fieldValue = field.stringValue();
							if (fieldValue != null)
								pkMap.put(indexableField.getName(), fieldValue);
						}							
					}
					Object entity = ORMUtils.entityLoad(entityName, pkMap, true);
					// A hit whose entity cannot be loaded is skipped, yet the loop update still
					// counts it against resultCount, so fewer records than maxResults can come
					// back.
					if (entity == null)
						continue;
					
					Map<String, Object> contextMap = new LinkedHashMap<String, Object>(0);
					for(IndexableField indexableField :  smd.getIndexableFields()) 
					{
						if (indexableField.isIndexStorable()) 
						{
							String fieldName = indexableField.getIndexFieldName();
							Fieldable field = document.getFieldable(fieldName);
							if (field !=null) {
								String fieldValue = field.stringValue();
								if (fieldValue != null){
									getSearchContext(workSpace, queryResult, fieldName, fieldValue, contextMap);									
								}
							}							
						}
					}
					
					//Added entity and context map to third level struct 
					Struct recordData = new Struct(2);
					recordData.put("entity", entity );
					
					//context map is added only if it holds any value
					if (!contextMap.isEmpty())
						recordData.put("context", contextMap);
					
					recordData.put("score", docScore);
					entityDataList.add(recordData);
				}			
				catch (Exception e) {
					// Wraps any failure, including from the entity load or highlighting, as
					// EntityLoadFailed with the cause attached.
					throw new ORMSearchException(RB.getString(this, "EntityLoadFailed"), e);
				}
			}		
			return result;
		}	
	}	
}
