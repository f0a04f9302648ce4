/*
 * Holds a name together with its upper-case form, computed once. equals and hashCode use only that
 * form, so "name" and "NAME" are equal keys, while toString and getKeyString return the spelling
 * given.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A variable name that compares without regard to case; the name keeps the case it was given.
 */
public final class Key implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Key NAME = getInstance("NAME");
    public static final Key PATH = getInstance("PATH");
    public static final Key FUNCTIONS = getInstance("FUNCTIONS");

    private final String keyString;
    private final String upperCase;

    private Key(String keyString) {
        this.keyString = keyString;
        // A fixed locale keeps the case folding the same whatever the server's default locale is.
        this.upperCase = keyString.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Each call makes a new Key, so equal names give equal but distinct objects.
     */
    public static Key getInstance(String keyString) {
        return new Key(keyString);
    }

    public String getKeyString() {
        return keyString;
    }

    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).upperCase.equals(upperCase);
    }

    public int hashCode() {
        return upperCase.hashCode();
    }

    public String toString() {
        return keyString;
    }
}
