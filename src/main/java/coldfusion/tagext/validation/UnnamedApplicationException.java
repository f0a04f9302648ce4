package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A request outside a named application while the server refuses unnamed applications.
 */
public class UnnamedApplicationException extends ApplicationException {
}
