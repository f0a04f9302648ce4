package coldfusion.server;

/**
 * The service that packs applications into archives and deploys them.
 */
public interface ArchiveDeployService extends Service {
}
