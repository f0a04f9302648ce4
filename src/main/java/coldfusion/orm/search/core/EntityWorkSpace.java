/*
 * Holds the Lucene resources for one entity's index: its analyzer, its directory on disk, and a
 * writer and a reader that are opened on first use and kept until closed. The constructor reads
 * the entity's search metadata to choose a language analyzer. It opens the index directory in a
 * subdirectory named after the entity under the configured base directory. It builds a per-field
 * analyzer that keeps non-tokenized fields whole. getIndexWriter must run before commit or
 * flushWriter, and close releases both writer and reader.
 */
package coldfusion.orm.search.core;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.ORMSearchSettings;
import coldfusion.orm.search.lucene.AnalyzerProvider;
import coldfusion.orm.search.lucene.FSDirectoryProvider;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

public class EntityWorkSpace {
	/**
	 * Shared by every workspace; caps the terms indexed per field at Lucene's default limit.
	 */
	private static final IndexWriter.MaxFieldLength maxFieldLength = new IndexWriter.MaxFieldLength(IndexWriter.DEFAULT_MAX_FIELD_LENGTH);
	/**
	 * Emits a field's whole value as one token; shared across all workspaces.
	 */
	private static final Analyzer keywordAnalyzer = new KeywordAnalyzer();
	
	private final String entityName;
	private FSDirectoryProvider dirProvider;
	private IndexWriter indexWriter;
	private IndexReader indexReader ;
	private Analyzer analyzer;
	private PerFieldAnalyzerWrapper fieldSpecificAnalyzer ;
	
	public EntityWorkSpace(String entityName){
		this.entityName = entityName; 
			
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);	
		String analyzerLanguage = smd.getLanguage();
		
		ORMSearchSettings searchSetting = ORMSearchManager.getCurrentSearchFactory().getSearchSettings(); 
		analyzer = AnalyzerProvider.getAnalyzer(analyzerLanguage);
		dirProvider = new FSDirectoryProvider();
		dirProvider.initialize(searchSetting.getIndexBaseDir(), entityName);
	 
		// Any field not given its own analyzer below falls back to the language analyzer.
		fieldSpecificAnalyzer = new  PerFieldAnalyzerWrapper(analyzer);
	 
 		for(IndexableField indexableField : smd.getIndexableFields()){
 			// A field with tokenize off gets the keyword analyzer, so a value such as "New York"
 			// is indexed as the single term "New York" and not as separate words.
 			if(! indexableField.isIndextokenize())
 				fieldSpecificAnalyzer.addAnalyzer(indexableField.getIndexFieldName(), keywordAnalyzer);
 		}
	}
	
	public PerFieldAnalyzerWrapper getFieldSpecificAnalyzer(){
		return fieldSpecificAnalyzer;
	}
	
	public Analyzer getAnalyzer(){
		return analyzer;
	}
	
	public IndexWriter getIndexWriter(){
		// The writer is opened once and reused until closeIndexWriter clears the field.
		if(indexWriter == null)
			try{
				indexWriter = new IndexWriter(dirProvider.getDirectory(), analyzer, maxFieldLength );
			}
			catch(IOException e){
				throw new ORMSearchException(RB.getString(this,"writerInitializationFailed", entityName), e);
			}
		
		return indexWriter;
	}
	
	public void closeIndexWriter(){
			try {
				if(indexWriter != null){
					indexWriter.close();
					// Clearing the field lets the next getIndexWriter open a fresh writer; if
					// close throws, the field keeps the old writer.
					indexWriter = null;
				}
			} catch (IOException e) {
				throw new ORMSearchException(RB.getString(this,"writerClosingFailed", entityName), e);
			}
	}
	
	public void closeIndexReader(){

			try {
				if(indexReader != null){
					indexReader.close();
					indexReader = null;
				}
			} catch (IOException e) {
				throw new ORMSearchException(RB.getString(this,"readerClosingFailed",entityName), e);
			}
	}
	
	public void commit(){
		try {
			// Uses the field directly, so getIndexWriter must already have opened the writer.
			indexWriter.commit();
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this,"writerCommitFailed", entityName), e); 
		}
	}
	
	public void flushWriter(){
		commit();
	}
	
	/**
	 * Returns a read-only reader, opened on first use. On later calls, if the index has changed
	 * since the reader was opened (isCurrent is false), it is closed and a newly opened reader
	 * replaces it.
	 */
	public IndexReader getIndexReader(){
		if(indexReader == null){
			try {
				indexReader = IndexReader.open(dirProvider.getDirectory(), true);
			} catch (IOException e) {
				throw new ORMSearchException(RB.getString(this,"readerInitializationFailed",entityName), e);
			}
		}else{
			try {
				boolean isCurrent = indexReader.isCurrent();
				if(! isCurrent){
					// A reader returned by an earlier call is closed here, so callers must not
					// keep it across calls.
					indexReader.close();
					indexReader = IndexReader.open(dirProvider.getDirectory(), true);
				}
			} catch (IOException e) {
				throw new ORMSearchException(RB.getString(this,"readerRefreshFailed",entityName), e);
			}
		}
		
		return indexReader;
	}
	
	public String getEntityName(){
		return entityName;
	}
	
	public CFCSearchMetadata getSearchMetadata(){
		// Looked up again on each call, not kept from the constructor.
		return ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
	}
	
	public void close(){
		// The writer is closed first; if that throws, the reader stays open.
		closeIndexWriter();
		closeIndexReader();
	}
	
}
