package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The server's array value: a list.
 */
public class Array extends ArrayList {

    private static final long serialVersionUID = 1L;

    /**
     * The values as a list text, joined by the delimiter.
     */
    public static String ArrayToList(Collection values, String delimiter) {
        StringBuilder list = new StringBuilder();
        for (Iterator it = values.iterator(); it.hasNext();)
            list.append(Cast._String(it.next())).append(it.hasNext() ? delimiter : "");
        return list.toString();
    }
}
