package coldfusion.runtime;

import java.util.List;
import java.util.StringTokenizer;

/**
 * The list functions of pages: a list is text whose elements are separated by delimiter
 * characters.
 */
public class ListFunc {

    /**
     * The elements of the list as an array; each character of delimiters separates elements, and
     * empty elements are skipped ("a,,b" gives a and b).
     */
    public static List ListToArray(String list, String delimiters) {
        Array array = new Array();
        for (StringTokenizer elements = new StringTokenizer(list, delimiters); elements.hasMoreTokens();)
            array.add(elements.nextToken());
        return array;
    }
}
