package coldfusion.runtime;

/**
 * The class loader an application's own Java classes are loaded through.
 */
public interface AppClassLoaderHelper {

    /**
     * Lets go of the loader and the files it holds open.
     */
    public void release();
}
