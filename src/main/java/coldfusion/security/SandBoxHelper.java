package coldfusion.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads sandboxes: lists of permissions, each a map {CLASS, TARGET, ACTION}.
 */
public class SandBoxHelper {

    /**
     * The permissions of the sandboxes whose CLASS is the class named.
     */
    public static List findSecuritySettings(Vector sandboxes, String permissionClass) {
        List found = new ArrayList();
        for (Object permission : sandboxes) {
            if (permissionClass.equals(((Map) permission).get("CLASS")))
                found.add(permission);
        }
        return found;
    }
}
