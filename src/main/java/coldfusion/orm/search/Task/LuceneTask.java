package coldfusion.orm.search.Task;

import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/**
 * A change to one entity's index, run by ORMSearchManager on the entity's workspace.
 */
public abstract class LuceneTask {

	public enum TaskType { ADD, DELETE }

	private final String entityName;
	private final TaskType taskType;
	private final DocumentBuilder documentBuilder;

	public LuceneTask(String entityName, TaskType taskType, DocumentBuilder documentBuilder) {
		this.entityName = entityName;
		this.taskType = taskType;
		this.documentBuilder = documentBuilder;
	}

	public String getEntityName() {
		return entityName;
	}

	protected Document getDocument() {
		return documentBuilder.getDocument();
	}

	protected Term getIndexTerm() {
		return documentBuilder.getDocumentIndexTerm();
	}

	public abstract void performTask(EntityWorkSpace workSpace);
}
