/*
 * Prepares the on-disk index directory for one index name under a base directory and opens it as a
 * Lucene FSDirectory. initialize checks or creates both directories, opens the directory and
 * writes an empty index if none exists. getDirectory and destroy rely on initialize having run.
 */
package coldfusion.orm.search.lucene;

import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

public class FSDirectoryProvider {
	
	private FSDirectory directory;
	
	public FSDirectory initialize(File baseIndexDir, String indexName){
		
		File indexDir = createAndVerifyDir(baseIndexDir , indexName);
		
		try {
			directory = createFSIndex(indexDir);
		} catch (IOException e) {
			throw new IndexDirectoryCreateException(RB.getString(this, "FSDirectoryInitializationFailed"), e);
		}
		
		return directory;
	}
	
	public void destroy() {
		directory.close();
	}
	
	public FSDirectory getDirectory(){
		return directory;
	}
	
	private FSDirectory createFSIndex(File indexDir) throws IOException {
		
		FSDirectory fsDirectory = FSDirectory.open(indexDir, null);
		
		//This code creates the index (index structure) creation for the specified index entity
		if ( !IndexReader.indexExists(fsDirectory) ) { 
				 IndexWriter.MaxFieldLength fieldLength= new IndexWriter.MaxFieldLength(IndexWriter.DEFAULT_MAX_FIELD_LENGTH);
				 IndexWriter writer = new IndexWriter(fsDirectory, new SimpleAnalyzer(), true, fieldLength);
				 writer.close();
			 }
		
		return fsDirectory;
	}

	private File createAndVerifyDir(File baseIndexDir, String indexName) {
		
		verifyDir(baseIndexDir);
		
		// For example base dir /idx and index name "Book" give /idx/Book.
		File indexDir = new File(baseIndexDir, indexName);
	
		verifyDir(indexDir);
		
		return indexDir;
	}

	private void verifyDir(File directory) {
		
		// mkdirs also creates missing parents; an existing path must be a directory, and either
		// way it must end up writable.
		if ( !directory.exists() ) {
			if ( !directory.mkdirs() ) {
				throw new IndexDirectoryCreateException(RB.getString(this, "indexDirCreationFailed", directory.getAbsolutePath()));
			}
		} 
		else if ( !directory.isDirectory() ) {
			throw new IndexDirectoryCreateException(RB.getString(this, "IndexPathNotADirectory", directory.getAbsolutePath()));
		}
			
		if ( !directory.canWrite() ) {
			throw new IndexDirectoryCreateException(RB.getString(this, "indexDirNotwritable", directory.getAbsolutePath())) ;
		}
	}
	
	public static class IndexDirectoryCreateException extends RuntimeException{
		
		public IndexDirectoryCreateException(String message){
			super(message);
		}
		
		public IndexDirectoryCreateException(String message, Exception e){
			super(message, e);
		}
	}

}
