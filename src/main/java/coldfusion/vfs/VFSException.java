package coldfusion.vfs;

import coldfusion.runtime.ApplicationException;

/**
 * A virtual file the server refuses: the in-memory file system (ram://) is off.
 */
public class VFSException extends ApplicationException {
}
