package coldfusion.compiler;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * The custom tags under a set of folders. The map's values are the folders; a template is looked
 * for in each folder and, failing that, in its subfolders.
 */
public class CustomTagTable {

    private final Map paths;

    public CustomTagTable(Map paths) {
        this.paths = paths;
    }

    /**
     * The template of the given path under one of the folders, such as "/a/b.cfm", or null.
     */
    public File findTemplate(String name) {
        for (Iterator it = paths.values().iterator(); it.hasNext();) {
            File found = find(new File(String.valueOf(it.next())), name);
            if (found != null)
                return found;
        }
        return null;
    }

    private static File find(File dir, String name) {
        File f = new File(dir, name);
        if (f.isFile())
            return f;
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            f = children[i].isDirectory() ? find(children[i], name) : null;
            if (f != null)
                return f;
        }
        return null;
    }
}
