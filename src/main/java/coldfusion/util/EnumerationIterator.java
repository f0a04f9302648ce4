/*
 * Adapts an Enumeration to Iterator by passing hasNext and next straight through. remove is
 * refused because an Enumeration cannot remove elements.
 */
package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Iterator over an Enumeration. It cannot remove.
 */
public class EnumerationIterator implements Iterator {

    private final Enumeration enumeration;

    public EnumerationIterator(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    public boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    public Object next() {
        return enumeration.nextElement();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
