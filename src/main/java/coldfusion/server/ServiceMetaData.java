package coldfusion.server;

/**
 * What a service says of itself for the administrator; no service gives any here.
 */
public interface ServiceMetaData {
}
