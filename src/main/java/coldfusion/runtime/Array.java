package coldfusion.runtime;

import java.util.ArrayList;

/**
 * The server's array value: a list.
 */
public class Array extends ArrayList {

    private static final long serialVersionUID = 1L;
}
