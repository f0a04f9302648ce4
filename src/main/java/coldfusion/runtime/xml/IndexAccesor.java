package coldfusion.runtime.xml;

/**
 * Reads the items of an array or a list by position, from 0.
 */
public interface IndexAccesor {

    int getSize();

    Object getObject(int index);
}
