package coldfusion.orm.search;

import coldfusion.server.ServiceFactory;

import java.io.File;

/**
 * Search settings. The indexes lie in one folder per entity under the index base folder, which is
 * ormindex under the server root.
 */
public class ORMSearchSettings {

	public File getIndexBaseDir() {
		return new File(ServiceFactory.getRuntimeService().getRootDir(), "ormindex");
	}
}
