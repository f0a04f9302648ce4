package coldfusion.debug;

/**
 * The debugger behind DebuggingService: the events a request records for debugging output.
 */
public class Debugger {
}
