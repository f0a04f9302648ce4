/*
 * Wraps another Policy and hands out permissions for .cfm and .cfc code from a map of path keys to
 * PermissionCollections, delegating every other code source to the wrapped policy.
 * setNewPermissions stores the grants in a sorted TreeMap, snapshots its keys into array and
 * clears every cache registered through setClassCache, so lookups use the latest grants.
 * getPermissions picks a collection through getPermissionCollection, which scans keys from last to
 * first and matches the code URL against each key's canonical file URL, falling back to
 * AllPermission when nothing matches. Whether the license allows sandbox security decides which
 * keys are eligible.
 */
package coldfusion.security;

import coldfusion.license.LicenseManager;
import coldfusion.util.AbstractCache;
import coldfusion.util.Utils;

import java.io.File;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class BasicPolicy extends Policy
{

    private static final String ALL_TEMPLATES = "/*";
    /**
     * Shared fallback collection granting everything, returned when no grant key matches a
     * template URL.
     */
    private static final Permissions ALL_PERMISSIONS;
    static
    {
        ALL_PERMISSIONS = new Permissions();
        ALL_PERMISSIONS.add(new AllPermission());
    }
    
    private Policy p;
    /**
     * Keys are path strings; sorting places a parent folder's key before the keys of its
     * subfolders.
     */
    private TreeMap grants;
    /**
     * Keys of grants in ascending order, rebuilt on every setNewPermissions so it always matches
     * grants.
     */
    private Object[] array;

   /************************
    * Constructor
    ************************/
    public BasicPolicy(Policy p, Map grants)
    {
        this.p = p;
        setNewPermissions(grants);
    }

   /**************************************
    * Updates internal Map of permissions
    ***************************************/
    public synchronized void setNewPermissions(Map grants)
    {
        // Copying into a TreeMap means later changes to the caller's map do not alter lookups;
        // keys must be mutually comparable, and getPermissionCollection casts them to String.
        this.grants = new TreeMap(grants);
        array = this.grants.keySet().toArray();
        // Registered caches hold results computed from the old grants, so each one is cleared.
        int size = caches.size();
        for (int i=0; i<size; ++i) {
            ((AbstractCache) caches.get(i)).clear();
        }
    }

    /**
     * Field initializers run before the constructor body, so this list exists when the constructor
     * calls setNewPermissions.
     */
    private ArrayList caches = new ArrayList();
   /**************************************
    * Registers class cache to clear
    ***************************************/
    public synchronized void setClassCache(AbstractCache cache) {
        // Registering the same cache twice has no effect, so it is cleared once per update.
        if (caches.contains(cache) == false)
            caches.add(cache);
    }

   /**************************************
    * Returns the permission according to a given codesource.
    ***************************************/
    public PermissionCollection getPermissions(CodeSource cs)
    {
        URL u = cs.getLocation();
        String url = (u != null) ? u.toString() : null;

        //  if the URL represents a .cfm or .cfc we'll use BasicPolicy for this resource;
        //  otherwise, we'll use the default Policy provided by this jvm
        //
        if (url == null || url.length() == 0)
        {
            return p.getPermissions(cs);
        }
        else if (url.endsWith(".cfm") || url.endsWith(".cfc"))
        {
            //  determine the appropriate PermissionCollection
            PermissionCollection ps = getPermissionCollection(url);
            // The chosen collection's permissions are copied into a new Permissions, so the caller
            // gets its own collection rather than the stored grant.
            Permissions pm = new Permissions();
            Enumeration permEnum = ps.elements();

            while(permEnum.hasMoreElements())
            {
                Permission prm = (Permission) permEnum.nextElement();
                pm.add(prm);
            }
            if (ps == null)
            {
                return p.getPermissions(cs);
            }
            else
            {
                return pm;
            }
        }
        else
        {
            return p.getPermissions(cs);
        }
    }

   /**********************************************************************
    * Returns the appropriate PermissionCollection for the given code url
    ***********************************************************************/
    private PermissionCollection getPermissionCollection(String url)
    {
        // Walking the sorted keys backwards tries a subfolder key such as "/a/b" before its parent
        // "/a", so the more specific folder's grant is found first.
        for (int i=array.length; i>0; --i)
        {
            final String path = (String)(array[i-1]);
            URL realpath = null;

            try
            {
                if(LicenseManager.checkSandboxSecurity())
                {
                    if (!ALL_TEMPLATES.equals(path))
                    {
                        final File cpath = Utils.getCanonicalFile(path);
                        // The canonical path is turned into a file: URL inside doPrivileged so the
                        // conversion runs with this class's own permissions.
                        realpath = (URL) AccessController
                                            .doPrivileged(new PrivilegedExceptionAction() {
                                                public Object run() throws Exception
                                                {
                                                    return cpath.toURL();
                                                }
                                            });
                        // Both URLs pass through fixDriveLetter so drive letters that differ only
                        // in case still match.
                        if(fixDriveLetter(url).startsWith(fixDriveLetter(realpath.toString())))
                        {
                            return (PermissionCollection) grants.get(path);
                        }
                    }
                }
                else
                {
                    if (ALL_TEMPLATES.equals(path))
                    {
                        return (PermissionCollection) grants.get(ALL_TEMPLATES);
                    }
                    if(path.endsWith("WEB-INF") || path.endsWith("CFIDE") ||
                       path.endsWith("CFIDE" + File.separator) ||
                       path.endsWith("WEB-INF" + File.separator))
                    {
                        final File cpath = Utils.getCanonicalFile(path);
                        realpath = (URL) AccessController
                                            .doPrivileged(new PrivilegedExceptionAction() {
                                                public Object run() throws Exception
                                                {
                                                    return cpath.toURL();
                                                }
                                            });
                        if(fixDriveLetter(url).startsWith(fixDriveLetter(realpath.toString())))
                        {
                            return (PermissionCollection) grants.get(path);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // ignore
            }
        }
        // Reached when no key matches or every attempt threw; the exception handler skips only the
        // failing key.
        return ALL_PERMISSIONS;
    }

    public void refresh()
    {
        // Only the wrapped policy reloads; grants change solely through setNewPermissions.
        p.refresh();
    }
   /*******************************************************************************
    * Fixes the drive letter on the folder inforrmation
    * for all services by converting to lowercase
    ********************************************************************************/
    private String fixDriveLetter(String path)
    {
        // Index 6 follows the six characters "file:/", so "file:/C:/site/a.cfm" becomes
        // "file:/c:/site/a.cfm"; a string shorter than seven characters throws here.
        char ch = path.charAt(6);

        //  ensure the drive letter is converted to lowercase.
        //
        ch = Character.toLowerCase(ch);

        StringBuffer b = new StringBuffer(path);
        b.setCharAt(6, ch);
        return b.toString();
    }
}
