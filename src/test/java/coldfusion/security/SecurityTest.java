/*
 * Tests the security service on a test server whose datasource.xml is written before start with
 * two empty data sources, ds1 and ds2. The tests cover admin and RDS passwords, which must survive
 * a restart and be stored only in hashed form. They also cover authorized users with roles and
 * data sources, sandbox permissions resolved through the basic policy, the encoding and validation
 * helpers, and script protection of strings and the CGI scope.
 */
package coldfusion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.runtime.CgiScope;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        ConfigMap dataSources = new ConfigMap();
        dataSources.put("ds1", new ConfigMap());
        dataSources.put("ds2", new ConfigMap());
        // Written before start() so the server reads both data sources at startup; XMLEncoder
        // stores the ConfigMap as an XML bean.
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(server.getWebapp().resolve("WEB-INF/server/datasource.xml").toFile()))) {
            encoder.writeObject(dataSources);
        }
        server.start();
    }

    @Test
    public void passwordsAreCheckedAndKeptHashedOverARestart() throws Exception {
        SecurityService security = ServiceFactory.getSecurityService();
        security.setAdminPassword("s3cret");
        security.setRdsPassword("rds-pw");
        assertTrue(security.checkAdminPassword("s3cret"));
        assertFalse(security.checkAdminPassword("wrong"));
        assertTrue(security.checkRdsPassword("rds-pw"));
        // Each password is checked only against its own kind, so the admin password fails the RDS
        // check.
        assertFalse(security.checkRdsPassword("s3cret"));
        // store() persists the hashes, so the restart below reloads them from password.xml.
        security.store();

        server.restart();
        security = ServiceFactory.getSecurityService();
        assertTrue(security.checkAdminPassword("s3cret"));
        assertFalse(security.checkAdminPassword("rds-pw"));
        assertTrue(security.checkRdsPassword("rds-pw"));
        String stored = new String(Files.readAllBytes(server.getWebapp().resolve("WEB-INF/server/password.xml")), "UTF-8");
        // Neither clear-text password may appear in the stored file.
        assertFalse(stored.contains("s3cret") || stored.contains("rds-pw"));
    }

    @Test
    public void usersHaveTheirRolesAndAllDataSourcesWhileSandboxSecurityIsOff() throws Exception {
        SecurityService security = ServiceFactory.getSecurityService();
        security.setAuthorizedUser("ann", "pw", "Ann", false, true, false, new Vector(Arrays.asList("ds1")), null,
                new Vector(Arrays.asList("reports")), null);
        AuthorizedUser ann = security.getAuthorizedUser("ann");
        // The roles are the given "reports" followed by "rds", which comes from the flags passed
        // to setAuthorizedUser.
        assertEquals(Arrays.asList("reports", "rds"), ann.roles);
        assertEquals("ds1", ((Map) ann.sandboxes.get(0)).get("TARGET"));
        // Only ds1 was given, yet the user is authorized for both configured data sources, as the
        // test name says, because sandbox security is off.
        assertEquals(new HashSet(Arrays.asList("ds1", "ds2")), ann.getAuthorizedDatasources().keySet());
        assertTrue(security.checkRDSUserIdPassword("ann", "pw"));
        assertFalse(security.checkRDSUserIdPassword("ann", "px"));
    }

    @Test
    public void unlicensedSandboxesGiveTemplatesOnlyTheGrantsOfAllTemplates() throws Exception {
        String app = server.getWebapp().resolve("app").toString();
        ConfigMap sandboxes = new ConfigMap();
        // The trailing "-" in a FilePermission target covers every file below the app directory,
        // recursively.
        sandboxes.put(app, permissions("java.io.FilePermission", app + File.separator + "-", "read"));
        sandboxes.put("/*", permissions("java.lang.RuntimePermission", "exitVM", null));
        SecurityService security = ServiceFactory.getSecurityService();
        security.loadSandboxes(sandboxes);

        PermissionCollection cfm = permissions(security, new File(app, "x.cfm"));
        // A template in app gets the all-templates grant of exitVM.
        assertTrue(cfm.implies(new RuntimePermission("exitVM")));
        // It does not get the app directory's file read, since without a license only the
        // all-templates grants apply.
        assertFalse(cfm.implies(new FilePermission(app + File.separator + "y.txt", "read")));
        // A jar is not a template, so it gets neither grant.
        assertFalse(permissions(security, new File(app, "lib.jar")).implies(new RuntimePermission("exitVM")));
    }

    private static Vector permissions(String klass, String target, String action) {
        // Each permission is a map keyed CLASS, TARGET and ACTION; action may be null.
        ConfigMap permission = new ConfigMap();
        permission.put("CLASS", klass);
        permission.put("TARGET", target);
        permission.put("ACTION", action);
        return new Vector(Arrays.asList(permission));
    }

    private static PermissionCollection permissions(SecurityService security, File code) throws Exception {
        // The code source is the file's URL with no certificates, which is how the policy is asked
        // about a template path.
        return security.getBasicPolicy().getPermissions(new CodeSource(code.toURI().toURL(), (Certificate[]) null));
    }

    @Test
    public void esapiEncodesDecodesAndValidates() {
        // HTML encoding escapes the slash too, as a hex entity.
        assertEquals("&lt;b&gt;x&amp;y&lt;&#x2f;b&gt;", ESAPIUtils.encodeForHTML("<b>x&y</b>", false));
        assertEquals("a\\x27b\\x22c", ESAPIUtils.encodeForJavaScript("a'b\"c", false));
        assertEquals("a+b%26c", ESAPIUtils.encodeForURL("a b&c", false));
        assertEquals("hello", ESAPIUtils.decodeFromBase64("aGVsbG8="));
        // Canonicalizing undoes the double percent encoding: %253C becomes %3C and then <.
        assertEquals("<script>", ESAPIUtils.canonicalize("%253Cscript%253E", false, false));
        assertEquals("ok_id-1", ESAPIUtils.getValidateInput("ok_id-1", ESAPIUtils.CFCONTAINER_ID_TYPE, 50));
        try {
            // Quotes and angle brackets are not allowed in the container id type, so validation
            // throws ValidationUtilException.
            ESAPIUtils.getValidateInput("id\"><script>", ESAPIUtils.CFCONTAINER_ID_TYPE, 50);
            fail();
        } catch (ESAPIUtils.ValidationUtilException e) {
        }
    }

    @Test
    public void crossSiteProtectionNeutralisesScriptInStringsAndCgi() throws Exception {
        // Only the opening of the script tag is escaped; the rest of the string stays as it was.
        assertEquals("&lt;script>x()</script>", ServiceFactory.getSecurityService().crossSiteProtectString("<script>x()</script>"));
        TestRequest request = new TestRequest();
        // The fake request answers getQueryString with this value, which the CGI scope reads as
        // QUERY_STRING.
        request.request.put("getQueryString", "a=<IFRAME src=x>");
        assertEquals("a=<IFRAME src=x>", new CgiScope().get("QUERY_STRING"));
        // With script protection enabled for CGI, the same lookup escapes the opening of the
        // IFRAME tag.
        request.context.setScriptProtect(Arrays.asList("CGI"));
        assertEquals("a=&lt;IFRAME src=x>", new CgiScope().get("QUERY_STRING"));
    }
}
