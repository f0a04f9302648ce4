/*
 * Holds one administrator-defined user built from a map of settings and turns that user's sandbox
 * list into the data sources and folders it may use. The constructor copies the map fields and,
 * when asked, calls getDetailsFromSandbox to flatten sandbox data-source and file grants into
 * enabledds and filepermissions. getAuthorizedFolders and getAuthorizedDatasources consult the
 * security service on each call, so their results follow whether sandbox security is currently
 * enabled. constructSandbox works the other way, turning a data-source name list and file Structs
 * back into CLASS, TARGET and ACTION permission Structs and dropping names the data-source service
 * does not know.
 */
package coldfusion.security;

import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.VFSFileFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AuthorizedUser {

    private static final String wildcard = "<<ALL FILES>>";
    private static final String FILE_PERMISSION_KLASS = "java.io.FilePermission";
    private static final String DATA_SOURCE_PERMISSION_KLASS = "coldfusion.sql.DataSourcePermission";
    private static final String WILDCARD_STAR = "*";
    private static final String ACTION = "ACTION";
    private static final String TARGET = "TARGET";
    private static final String KLASS = "CLASS";
    private static final String FILENAME = "FILENAME";

    public String username;
    public String password;
    public String description;
    public String salt;
    /**
     * Data-source names from the user's sandboxes that exist in the data-source service, or a "*"
     * entry once a wildcard grant is met; filled only by getDetailsFromSandbox.
     */
    public Vector<String> enabledds = new Vector<String>();
    /**
     * One Struct per file grant, holding FILENAME with < and > escaped as HTML entities, and
     * ACTION.
     */
    public Vector<Struct> filepermissions = new Vector<Struct>();
    /**
     * Starts empty rather than null and is replaced by a copy of the map's sandboxes list when one
     * is given; roles and exposedServices stay null when their keys are absent.
     */
    public Vector sandboxes = new Vector();
    public Vector roles;
    public Vector exposedServices;

    public AuthorizedUser(Map user, boolean detailSandboxes) {
        // A missing username or password key makes toString throw NullPointerException, so both
        // keys are required.
        username = user.get("username").toString();
        password = user.get("password").toString();
        if(user.containsKey("description")) {
            description = user.get("description").toString();
        }
        if (user.containsKey("salt") && user.get("salt") != null) {
            salt = user.get("salt").toString();
        }
        if (user.get("sandboxes") != null) {
           List sands  = (List) user.get("sandboxes");
           sandboxes = new Vector<Object>(sands);
           // Detail lists are built only when sandboxes are given, so with detailSandboxes set but
           // no sandboxes, enabledds and filepermissions stay empty.
           if(detailSandboxes) {
              getDetailsFromSandbox();
           }
        }
        if (user.get("roles") != null) {
            List rls  = (List) user.get("roles");
            roles = new Vector<Object>(rls);
        }
        if (user.get("exposedServices") != null) {
            List sers  = (List) user.get("exposedServices");
            exposedServices = new Vector<Object>(sers);
        }
    }
    
    public SandBoxFolderPermissions getAuthorizedFolders() {

        // Null rather than an empty set signals that folder restrictions do not apply at all.
        if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled()) {
            return null;
        }
        else {
            SandBoxFolderPermissions folders = new SandBoxFolderPermissions();
            if (sandboxes != null) {
                folders.add(sandboxes);
            }
            return folders;    
        }
    }
  
    public Map getAuthorizedDatasources() {        
        Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
        if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled()) {
            return allDbs;
        } 
        else 
        {
            HashMap allowedDbs = new HashMap();
            if (sandboxes != null) 
            {
                // Each entry is a Map whose TARGET names a data source. Example: sandbox targets
                // "a" and "x" with service data sources "a" and "b" give {a}; any "*" target
                // returns the full map at once, discarding what was already collected.
                List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);
                for (int j = 0; j < securityDbs.size(); j++) 
                { 
                    String tmpTarget = (String)((Map)securityDbs.get(j)).get(TARGET);
                    if (tmpTarget != null) {
                        if (tmpTarget.equals(WILDCARD_STAR)) 
                        {
                           return allDbs;
                        }
                        else 
                        {
                           if (allDbs.containsKey(tmpTarget))
                           {
                              allowedDbs.put(tmpTarget, allDbs.get(tmpTarget));
                           }
                        }
                    }
                }
            }
            return allowedDbs;
        }
    }

    private void getDetailsFromSandbox() {

        Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
        List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);
        for (int j = 0; j < securityDbs.size(); j++) 
        { 
           String tmpTarget = (String)((Map)securityDbs.get(j)).get(TARGET);
           if (tmpTarget != null) {
              if (tmpTarget.equals(WILDCARD_STAR)) 
              {
                 // The wildcard stands for every data source, so the loop stops; names added
                 // earlier in the list are kept alongside it.
                 enabledds.add(WILDCARD_STAR);
                 break;                            
              }
              else 
              {
                 if ( allDbs.containsKey(tmpTarget) )
                    enabledds.add(tmpTarget);
              }
           }
        }
        List folders = SandBoxHelper.findSecuritySettings(sandboxes, FILE_PERMISSION_KLASS);
        for (int i = 0; i < folders.size(); i++) { 
            Map folder = (Map)folders.get(i);
            String target = folder.get(TARGET).toString();
            if (target != null && target.length() > 0) {
                Struct file = new Struct();
                //Escape '<' and '>'
                target = target.replace("<", "&lt;");
                target = target.replace(">", "&gt;");
                file.put(FILENAME, target);
                file.put(ACTION, folder.get(ACTION).toString());
                filepermissions.add(file);
            }

        }
    }

    /**
     * Builds permission Structs from a data-source name list and file Structs; null or empty
     * inputs contribute nothing, so two nulls give an empty Vector.
     */
    protected static Vector constructSandbox(Vector<String> enabledDs, 
                                                   Vector<Struct> filePermissions) 
    {
        
        Map allDbs          =  ServiceFactory.getDataSourceService().getDatasources();
        Vector grantedSandbox   =  new Vector();
        if (enabledDs != null)
        {
            if (enabledDs.size() > 0)
            {
                // A "*" anywhere in the list yields one wildcard entry and ignores every other
                // name.
                if (enabledDs.contains(WILDCARD_STAR))
                {
                    Struct dsPermission = new Struct();
                    dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
                    dsPermission.put(TARGET, WILDCARD_STAR);
                    dsPermission.put(ACTION, "");
                    grantedSandbox.add(dsPermission);
                }
                else 
                {
                   for(String dsn : enabledDs)
                   {
                        if(allDbs.containsKey(dsn)) {
                            Struct dsPermission = new Struct();
                            dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
                            dsPermission.put(TARGET, dsn);
                            dsPermission.put(ACTION, "");
                            grantedSandbox.add(dsPermission);
                        }
                   }
                }
            }
        }
        if (filePermissions != null && filePermissions.size() > 0)
        {
            for (Struct fileObj: filePermissions) { 
                if(fileObj != null) {
                    String fname = (String)fileObj.get(FILENAME);
                    // FILENAME must be present in each Struct; empty names are skipped.
                    if (fname.length() > 0) {
                        String actions = (String)fileObj.get(ACTION);
                        // Paths that VFSFileFactory reports as virtual files are left out of the
                        // sandbox.
                        boolean isVFile = VFSFileFactory.checkIfVFile(fname);
                        if(!isVFile) {
                          Struct filePermission = new Struct();
                          filePermission.put(KLASS, FILE_PERMISSION_KLASS);
                          filePermission.put(TARGET, fname);
                          filePermission.put(ACTION, actions);
                          grantedSandbox.add(filePermission);
                        }
                   }
                }
           } 
        }
        return grantedSandbox;
    }
}
