/*
 * Removes an entity's entries from the workspace's Lucene index: performTask asks the workspace's
 * IndexWriter to delete every document containing the task's index term, and rethrows IOException
 * as ORMSearchException.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

public class DeleteLuceneTask extends LuceneTask
{

	public DeleteLuceneTask(String entityName, DocumentBuilder documentBuilder) {
		// The builder passed here is what the inherited getIndexTerm draws on when the delete
		// runs.
		super(entityName, TaskType.DELETE, documentBuilder);
	}

	@Override
	public void performTask(EntityWorkSpace workSpace) {
		IndexWriter indexWriter = workSpace.getIndexWriter();
		try {
			
			//deleting by term does not remove the document from the index immediately
			indexWriter.deleteDocuments(getIndexTerm());
		
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "deleteTaskError"), e);
		}
	}

}
