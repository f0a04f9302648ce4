package coldfusion.runtime;

/**
 * A scope that ends when it has not been used for its timeout.
 */
public interface TimedScope {

    public boolean expired();
}
