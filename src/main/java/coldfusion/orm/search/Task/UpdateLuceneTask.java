/*
 * Replaces an entity's indexed document: performTask calls IndexWriter.updateDocument, which
 * deletes documents containing the task's index term and adds the task's new document, analyzed
 * with the workspace analyzer, as one operation. An IOException is rethrown as ORMSearchException.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

public class UpdateLuceneTask extends LuceneTask
{
	public UpdateLuceneTask(String entityName, DocumentBuilder documentBuilder) {
		super(entityName, TaskType.DELETE, documentBuilder);
	}

	@Override
	public void performTask(EntityWorkSpace workSpace) {
		IndexWriter indexWriter = workSpace.getIndexWriter();
		try {		
			indexWriter.updateDocument(getIndexTerm(), getDocument(), workSpace.getAnalyzer());
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "updateTaskError"), e);
		}
	}
}
