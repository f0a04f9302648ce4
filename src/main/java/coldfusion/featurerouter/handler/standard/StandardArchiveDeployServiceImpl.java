package coldfusion.featurerouter.handler.standard;

import coldfusion.server.ArchiveDeployService;
import coldfusion.server.ServiceBase;

import java.io.File;

/**
 * The archive service of the standard edition, which does not offer archives and deployment
 * (cf_archive_and_deployment): it starts and stops, and does nothing else.
 */
public class StandardArchiveDeployServiceImpl extends ServiceBase implements ArchiveDeployService {

    public StandardArchiveDeployServiceImpl(File config) {
    }
}
