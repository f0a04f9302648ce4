package coldfusion.tagext.lang;

/**
 * Thrown when a registry section cannot be deleted.
 */
public class RegistryException extends Exception {
}
