/*
 * Adds one entity's document to the workspace's Lucene index: performTask hands the task's
 * document to the workspace's IndexWriter, analyzed with the workspace analyzer, and rethrows any
 * IOException as an ORMSearchException.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

public class AddLuceneTask extends LuceneTask
{
	public AddLuceneTask(String entityName, DocumentBuilder documentBuilder){
		super(entityName, TaskType.ADD, documentBuilder);
	}
	
	@Override
	public void performTask(EntityWorkSpace workSpace){
		IndexWriter indexWriter = workSpace.getIndexWriter();
		try {
			indexWriter.addDocument(getDocument(), workSpace.getAnalyzer());
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "addTaskError"), e);
		}
	}
}
