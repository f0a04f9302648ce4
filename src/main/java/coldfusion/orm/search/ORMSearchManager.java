package coldfusion.orm.search;

import coldfusion.orm.search.Task.LuceneTask;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CaseInsensitiveMap;

import java.util.Map;

import org.apache.lucene.util.Version;

/**
 * Full-text search of persistent entities: the search factory in use and one EntityWorkSpace per
 * entity. Tasks run one at a time, each followed by a commit so that searches see it; the
 * workspaces are closed when the server stops.
 */
public class ORMSearchManager {

	public static final Version VERSION_LECENE = Version.LUCENE_30;

	private static final ORMSearchFactory searchFactory = new ORMSearchFactory();
	private static final Map<String, EntityWorkSpace> workSpaces = new CaseInsensitiveMap<EntityWorkSpace>();

	public static ORMSearchFactory getCurrentSearchFactory() {
		return searchFactory;
	}

	/**
	 * The workspace of an entity, opened on first use.
	 */
	public static synchronized EntityWorkSpace getWorkSpace(String entityName) {
		EntityWorkSpace workSpace = workSpaces.get(entityName);
		if (workSpace == null) {
			if (workSpaces.isEmpty())
				ServiceFactory.getSchedulerService().scheduleForShutDown(new Runnable() {
					public void run() {
						close();
					}
				});
			workSpace = new EntityWorkSpace(entityName);
			workSpaces.put(entityName, workSpace);
		}
		return workSpace;
	}

	public static synchronized void performTask(LuceneTask task) {
		EntityWorkSpace workSpace = getWorkSpace(task.getEntityName());
		task.performTask(workSpace);
		workSpace.commit();
	}

	public static synchronized void close() {
		for (EntityWorkSpace workSpace : workSpaces.values())
			workSpace.close();
		workSpaces.clear();
	}
}
