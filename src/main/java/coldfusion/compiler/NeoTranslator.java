package coldfusion.compiler;

/**
 * Stands in for the template compiler's translator, which is absent: it keeps no per-thread
 * record of the files it checked, so there is nothing to clear.
 */
public class NeoTranslator {

    /**
     * Clears the thread's record of checked template files, so that the next load checks them
     * again.
     */
    public static void removeFileCheckThreadLocal() {
    }
}
