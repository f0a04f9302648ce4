package coldfusion.server;

/**
 * Told of a service's changes; no service has listeners here.
 */
public interface ServiceListener {
}
