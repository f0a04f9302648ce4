package coldfusion.archivedeploy;

import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ServiceBase;

import java.io.File;

/**
 * The archive and deployment service of the editions that offer it (cf_archive_and_deployment).
 */
public class ArchiveDeployServiceImpl extends ServiceBase implements ArchiveDeployService {

    /**
     * @param config the service's settings file
     * @param rootDir the server root
     */
    public ArchiveDeployServiceImpl(File config, String rootDir) {
    }
}
