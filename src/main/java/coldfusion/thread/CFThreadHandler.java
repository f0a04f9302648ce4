package coldfusion.thread;

/**
 * The edition's policy for the threads a request starts (ServerEdition.getCFThreadHandler).
 */
public interface CFThreadHandler {
}
