package coldfusion.runtime;

import java.util.HashMap;

/**
 * A user's login in an application: the user's name, and the user's roles as its keys.
 */
public class SecurityTable extends HashMap {

    private static final long serialVersionUID = 1L;

    private final String userName;

    public SecurityTable(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
