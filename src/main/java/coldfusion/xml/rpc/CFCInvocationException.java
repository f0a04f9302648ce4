package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;

/**
 * A value that cannot be passed to or from a component function as the type its skeleton
 * declares.
 */
public class CFCInvocationException extends ApplicationException {
}
