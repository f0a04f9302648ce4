package coldfusion.util;

import java.util.Collections;

/**
 * A CaseInsensitiveMap whose operations are synchronized, for maps that several threads share:
 * keys compare without regard to case and come back with the case they were first put with.
 */
public class CaseInsensitiveHashtable extends CaseInsensitiveMap<Object> {

    public CaseInsensitiveHashtable() {
        map = Collections.synchronizedMap(map);
    }
}
