package coldfusion.security;

import coldfusion.util.FastHashtable;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The folders a user's sandboxes open: folder -> the actions allowed on it.
 */
public class SandBoxFolderPermissions extends FastHashtable {

    public void add(Vector sandboxes) {
        for (Iterator it = SandBoxHelper.findSecuritySettings(sandboxes, "java.io.FilePermission").iterator(); it.hasNext();) {
            Map permission = (Map) it.next();
            put(permission.get("TARGET"), permission.get("ACTION"));
        }
    }
}
