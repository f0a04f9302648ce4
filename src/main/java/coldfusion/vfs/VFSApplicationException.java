package coldfusion.vfs;

/**
 * A virtual file the application refuses: its in-memory file system (ram://) is off.
 */
public class VFSApplicationException extends VFSException {
}
