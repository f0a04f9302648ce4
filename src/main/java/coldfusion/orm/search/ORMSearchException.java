package coldfusion.orm.search;

/**
 * A failure of full-text search of persistent entities. Unchecked, so indexing and search methods
 * need no throws clause.
 */
public class ORMSearchException extends RuntimeException {

	public ORMSearchException(String message) {
		super(message);
	}

	public ORMSearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
